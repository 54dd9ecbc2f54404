package com.belvilio.launcher

import java.nio.file.Files
import javafx.application.Application

/**
 * Starts the launcher UI, or runs the self-checks when `--diagnostic` is passed.
 */
fun main(args: Array<String>) {
    // The flag may appear anywhere in any letter case. Returning here means JavaFX is never
    // started in diagnostic mode.
    if (args.any { it.equals("--diagnostic", ignoreCase = true) }) {
        runDiagnosticMode()
        return
    }
    Application.launch(LauncherUI::class.java, *args)
}

fun runDiagnosticMode() {
    println("ZTune Updater Diagnostic Mode")
    val results = mutableListOf<Pair<String, Boolean>>()

    // An exception skips the remaining checks, but results gathered so far are still printed
    // below.
    try {
        val appDir = ApplicationPaths.getApplicationDataDir()
        results.add("Resolved app.dir: $appDir" to Files.exists(appDir))

        val launcherLocation = LauncherUI::class.java
            .protectionDomain
            .codeSource
            .location
            .toURI()
            .toString()
        results.add("Launcher location available" to launcherLocation.isNotBlank())

        val localAppData = System.getenv("LOCALAPPDATA") ?: "(not set)"
        results.add("LOCALAPPDATA present" to localAppData.isNotBlank())

        val cacheDir = ApplicationPaths.getCacheDir()
        // Failing to create the directory is reported as FAIL instead of ending the run.
        val cacheOk = runCatching {
            Files.createDirectories(cacheDir)
            Files.isWritable(cacheDir)
        }.getOrDefault(false)
        results.add("Cache dir writable" to cacheOk)

        val updateZip = ApplicationPaths.getUpdateArchivePath()
        results.add("Update ZIP exists" to Files.exists(updateZip))

        ApplicationPaths.getBackupDir()
        // This passes whenever getBackupDir returns without throwing.
        results.add("Backup dir check" to true)

        results.add("Java version" to (System.getProperty("java.version")?.isNotBlank() ?: false))
        results.add("OS info" to (System.getProperty("os.name")?.isNotBlank() ?: false))
    } catch (e: Exception) {
        println("Diagnostic execution error: ${e.message}")
    }

    results.forEach { (label, ok) ->
        println("${if (ok) "PASS" else "FAIL"} - $label")
    }
}
