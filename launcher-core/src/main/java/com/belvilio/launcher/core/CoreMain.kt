/*
 * Starts the launcher core from a CoreContext. It first reads the certificate bundled inside the
 * jar this class was loaded from and requires its encoded bytes to equal the context's
 * certificate, failing otherwise; only then does it store the context and run either diagnostic
 * mode or the JavaFX UI.
 */
package com.belvilio.launcher.core

import com.belvilio.launcher.CoreContext
import com.belvilio.launcher.LauncherUI
import com.belvilio.launcher.runDiagnosticMode
import java.nio.file.Path
import java.security.cert.CertificateFactory
import java.util.jar.JarFile
import javafx.application.Application

object CoreMain {
    lateinit var context: CoreContext
        private set

    @JvmStatic
    fun start(context: CoreContext) {
        val coreJar = Path.of(CoreMain::class.java.protectionDomain.codeSource.location.toURI())
        JarFile(coreJar.toFile()).use { archive ->
            val trustEntry = requireNotNull(archive.getJarEntry("core-update-public.pem"))
            archive.getInputStream(trustEntry).use {
                val trustX509 = CertificateFactory.getInstance("X.509").generateCertificate(it)
                require(trustX509.encoded.contentEquals(context.certificate.encoded)) {
                    "Core trust certificate mismatch"
                }
            }
        }
        // Assigned only after the certificate check passes.
        this.context = context
        // Matched case-insensitively, so --DIAGNOSTIC also selects it.
        if (context.arguments.any { it.equals("--diagnostic", ignoreCase = true) }) {
            runDiagnosticMode()
        } else {
            Application.launch(LauncherUI::class.java, *context.arguments)
        }
    }
}
