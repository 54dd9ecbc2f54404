/*
 * Starts the launcher by loading build metadata and the bundled certificate, then taking a file
 * lock in the data directory so that only one instance goes on. It runs either the durable core
 * from BootstrapCores, checked through its artifact, or the embedded core copied to a temp file
 * and checked by SHA-256. The chosen jar stays open while a child URLClassLoader runs
 * CoreMain.start with a CoreContext. The health checkpoint is published through
 * BootstrapHealth.callback and cleared, with the context class loader, when start returns or
 * throws.
 */
package com.belvilio.launcher

import com.sun.nio.file.ExtendedOpenOption
import java.io.InputStream
import java.io.OutputStream
import java.net.URLClassLoader
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files
import java.nio.file.OpenOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.DigestInputStream
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Properties
import javax.swing.JOptionPane

internal object LauncherBootstrap {
    fun start(args: Array<String>) {
        val dataDir = ApplicationPaths.getApplicationDataDir()
        val launcherClass = LauncherBootstrap::class.java
        val metadata = Properties().apply {
            launcherClass.getResourceAsStream("/launcher-build.properties").use { load(requireNotNull(it)) }
        }
        val launcherVersion = requireNotNull(metadata.getProperty("version"))
        val channel = "PRODUCTION"
        // The channel is fixed here, so metadata naming any other channel fails with
        // IllegalArgumentException before the data directory is touched.
        require(metadata.getProperty("channel") == channel)
        val policy = ChannelPolicy(channel)
        val certificate = launcherClass.getResourceAsStream("/update4j-public.pem").use {
            CertificateFactory.getInstance("X.509").generateCertificate(requireNotNull(it)) as X509Certificate
        }
        Files.createDirectories(dataDir)
        // The lock and its channel are held until the core returns; if tryLockOrNull yields null,
        // the method only shows a dialog and returns.
        FileChannel.open(
            dataDir.resolve(".update-lock"),
            StandardOpenOption.CREATE, StandardOpenOption.WRITE
        ).use { lockChannel ->
            val lock = tryLockOrNull(lockChannel) ?: return showAlreadyRunning("ZTune")
            lock.use {
            policy.claimDirectory(dataDir)
            val coreDir = Files.createDirectories(dataDir.resolve("launcher-core"))
            // Comparing real paths after creation rejects a launcher-core entry that resolves
            // somewhere else, for example through a symbolic link.
            require(coreDir.toRealPath() == dataDir.toRealPath().resolve("launcher-core"))
            val cores = BootstrapCores(
                directory = coreDir,
                policy = policy,
                publicKey = certificate.publicKey,
                builtInVersion = launcherVersion
            )
            val durableActive = cores.choose()
            // A temp file is made only when no durable core was chosen, and the outer finally
            // deletes it after the core exits or fails.
            val builtInCore = if (durableActive == null) Files.createTempFile(coreDir, ".built-in-", ".jar") else null
            try {
                val selected = durableActive?.jar ?: requireNotNull(builtInCore).also { core ->
                    launcherClass.getResourceAsStream("/launcher-core.jar").use { stream ->
                        Files.copy(requireNotNull(stream), core, StandardCopyOption.REPLACE_EXISTING)
                    }
                }
                val activeCoreVersion = durableActive?.version ?: launcherVersion
                // This reports health only for a durable core and does nothing for the built-in
                // one.
                val checkpoint = {
                    if (durableActive != null) cores.healthy(activeCoreVersion)
                    Unit
                }
                // On Windows the jar is opened so other handles cannot write or delete it while in
                // use; elsewhere only READ is requested.
                val access = if (System.getProperty("os.name").startsWith("Windows", ignoreCase = true))
                    setOf<OpenOption>(StandardOpenOption.READ, ExtendedOpenOption.NOSHARE_WRITE, ExtendedOpenOption.NOSHARE_DELETE)
                else setOf<OpenOption>(StandardOpenOption.READ)
                // The open channel keeps the core jar in place while it is verified and running.
                FileChannel.open(selected, access).use { coreLock ->
                    if (durableActive != null) {
                        durableActive.artifact.verify(selected)
                        // Diagnostic runs do not record a launch attempt.
                        if (args.none { it.equals("--diagnostic", true) }) cores.starting(activeCoreVersion)
                    } else {
                        // The embedded resource and the extracted copy are compared by digest; a
                        // mismatch throws IllegalStateException, and the finally still removes the
                        // temp file.
                        val embedded = launcherClass.getResourceAsStream("/launcher-core.jar")
                            .use { sha256(requireNotNull(it)) }
                        val staged = Files.newInputStream(selected).use(::sha256)
                        check(MessageDigest.isEqual(embedded, staged)) {
                            "Embedded core could not be extracted safely"
                        }
                    }
                    // The launcher's loader is the parent, so CoreContext resolves to the same
                    // class on both sides of the reflective call.
                    URLClassLoader(arrayOf(selected.toUri().toURL()), launcherClass.classLoader).use { coreLoader ->
                        val oldLoader = Thread.currentThread().contextClassLoader
                        Thread.currentThread().contextClassLoader = coreLoader
                        // This is set before start so the core can reach the checkpoint, and it is
                        // reset in finally so it does not outlive this run.
                        BootstrapHealth.callback.set(checkpoint)
                        try {
                            val core = coreLoader.loadClass("com.belvilio.launcher.core.CoreMain")
                            core.getMethod("start", CoreContext::class.java).invoke(
                                null,
                                CoreContext(
                                    root = dataDir,
                                    channel = channel,
                                    certificate = certificate,
                                    bootstrapVersion = launcherVersion,
                                    coreVersion = activeCoreVersion,
                                    arguments = args,
                                    healthy = checkpoint
                                )
                            )
                        } finally {
                            BootstrapHealth.callback.set(null)
                            Thread.currentThread().contextClassLoader = oldLoader
                        }
                    }
                }
            } finally {
                if (builtInCore != null) Files.deleteIfExists(builtInCore)
            }
            }
        }
    }

    /**
     * This returns null both when another process holds the lock and when this JVM already holds
     * an overlapping one.
     */
    internal fun tryLockOrNull(channel: FileChannel): FileLock? =
        try {
            channel.tryLock()
        } catch (e: OverlappingFileLockException) {
            null
        }

    internal fun alreadyRunningMessage(displayName: String): String =
        "$displayName is already starting or downloading an update.\n\nPlease wait for it to open. You do not need to start it again."

    private fun showAlreadyRunning(displayName: String) {
        // Dialog failures, such as in a headless environment, are swallowed.
        runCatching {
            JOptionPane.showMessageDialog(
                null,
                alreadyRunningMessage(displayName),
                displayName,
                JOptionPane.INFORMATION_MESSAGE
            )
        }
    }

    private fun sha256(input: InputStream): ByteArray =
        DigestInputStream(input, MessageDigest.getInstance("SHA-256")).use { stream ->
            stream.transferTo(OutputStream.nullOutputStream())
            stream.messageDigest.digest()
        }
}

/*
 * Validates three-part core version strings and finds the highest version named by a bad- entry in
 * a directory.
 */
/**
 * Each part is 0 or one to nine digits with no leading zero, so 1.02.0 fails.
 */
private val coreVersionPattern = Regex("(?:0|[1-9][0-9]{0,8})(?:[.](?:0|[1-9][0-9]{0,8})){2}")

internal fun isCoreVersion(value: String): Boolean = coreVersionPattern.matches(value)

internal fun latestBadCoreVersion(directory: Path): String? =
    Files.list(directory).use { children ->
        children
            .map { it.fileName.toString() }
            .filter { it.startsWith("bad-") }
            .map { it.removePrefix("bad-") }
            .filter(::isCoreVersion)
            .toList()
            .maxWithOrNull(ChannelPolicy::compareVersions)
    }
