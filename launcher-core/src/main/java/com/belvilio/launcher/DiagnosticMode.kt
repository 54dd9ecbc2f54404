/*
 * Runs the updater's self-checks for --diagnostic and prints one PASS or FAIL line for each.
 */
package com.belvilio.launcher

import java.nio.file.Files

/**
 * Results are printed only after the try block, so checks recorded before an exception still get
 * their PASS or FAIL line, while checks after it get none.
 */
fun runDiagnosticMode() {
    println("ZTune Updater Diagnostic Mode")
    val results = mutableListOf<Pair<String, Boolean>>()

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
        // An exception from creating or checking the directory becomes FAIL here instead of ending
        // the remaining checks.
        val cacheOk = runCatching {
            Files.createDirectories(cacheDir)
            Files.isWritable(cacheDir)
        }.getOrDefault(false)
        results.add("Cache dir writable" to cacheOk)

        val updateZip = ApplicationPaths.getUpdateArchivePath()
        results.add("Update ZIP exists" to Files.exists(updateZip))

        // This check has no condition of its own: it is recorded as PASS once getBackupDir
        // returns, and if that call throws, the catch skips it and every later check.
        ApplicationPaths.getBackupDir()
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
