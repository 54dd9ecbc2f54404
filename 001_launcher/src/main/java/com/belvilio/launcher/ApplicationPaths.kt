/*
 * Resolves where the launcher keeps its data and update files, and clears leftovers from that
 * folder. Every path getter recomputes from environment variables on each access, so all derived
 * paths follow applicationDataDir, which an environment override can redirect unless it overlaps
 * the opposite channel's default folder. The cleanup methods delete updater artifacts and aged
 * logs, swallowing per-file failures.
 */
package com.belvilio.launcher

import data.remote.AppEnvironment
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.time.Duration
import java.time.Instant
import java.util.Comparator

object ApplicationPaths {

    private const val appName = "BelviLio"

    val applicationDataDir: Path
        get() {
            // The override variable is picked by channel and ignored when blank, falling through
            // to the default location.
            val overrideRaw = System.getenv(
                if (AppEnvironment.isDevelopment) "ZTUNE_DEV_APP_DIR" else "BELVILIO_APP_DIR"
            )?.takeIf { it.isNotBlank() }
            if (overrideRaw != null) {
                val override = Paths.get(overrideRaw).toAbsolutePath().normalize()
                val otherName = if (AppEnvironment.isDevelopment) "BelviLio" else "BelviLioDev"
                val localAppData = System.getenv("LOCALAPPDATA") ?: System.getProperty("user.home")
                val otherRoot = Paths.get(localAppData, otherName).toAbsolutePath().normalize()
                // Rejects overlap in either direction: if otherRoot is
                // C:\Users\a\AppData\Local\BelviLio, both C:\Users\a\AppData\Local\BelviLio\sub
                // and C:\Users\a\AppData\Local are refused with IllegalArgumentException.
                require(!override.startsWith(otherRoot) && !otherRoot.startsWith(override)) {
                    "Application directory override overlaps the opposite channel"
                }
                return override
            }
            val localAppData = System.getenv("LOCALAPPDATA")?.takeIf { it.isNotBlank() }
            // The development build's default folder is the one the check above keeps apart.
            val name = if (AppEnvironment.isDevelopment) "BelviLioDev" else appName
            return if (localAppData != null) {
                Paths.get(localAppData, name).toAbsolutePath().normalize()
            } else {
                Paths.get(System.getProperty("user.home"), name).toAbsolutePath().normalize()
            }
        }

    /**
     * Same folder as applicationDataDir, so the update files below sit directly beside other data.
     */
    val cacheDir: Path
        get() = applicationDataDir

    val cachedConfigFile: Path
        get() = cacheDir.resolve("update-config.xml")

    val updateArchivePath: Path
        get() = cacheDir.resolve("update.zip")

    val updateLogPath: Path
        get() = cacheDir.resolve("update.log")

    val diagnosticLogPath: Path
        get() = cacheDir.resolve("update-diagnostic.log")

    val backupDir: Path
        get() = applicationDataDir.resolve("app.bak")

    fun ensureApplicationDataDirExists() {
        val dir = applicationDataDir
        if (!Files.exists(dir)) {
            Files.createDirectories(dir)
        }
        // Throws IllegalStateException when the folder exists but cannot be written, even if it
        // was just created.
        check(Files.isWritable(dir)) { "Application data directory is not writable: $dir" }
    }

    fun cleanupStaleUpdaterData(preserveCache: Boolean = false) {
        val baseDir = applicationDataDir
        // With preserveCache true the cached config is dropped from the list, so it survives the
        // cleanup.
        val filesToDelete = listOfNotNull(
            updateArchivePath,
            cachedConfigFile.takeUnless { preserveCache },
            baseDir.resolve("update.backup"),
            baseDir.resolve(".update-lock"),
            baseDir.resolve("update-state.json"),
        )

        for (path in filesToDelete) {
            // Each path is attempted independently; an error on one is swallowed and the loop
            // moves on.
            runCatching {
                if (Files.exists(path)) {
                    if (Files.isDirectory(path)) {
                        // Reverse path order visits children before their parents, so each
                        // directory is already empty when its own deletion is tried.
                        Files.walk(path)
                            .use { stream ->
                                stream.sorted(Comparator.reverseOrder())
                                    .forEach { filePath ->
                                        runCatching {
                                            Files.deleteIfExists(filePath)
                                        }
                                    }
                            }
                    } else {
                        Files.deleteIfExists(path)
                    }
                }
            }
        }
    }

    fun cleanupOldLogs(days: Long = 30) {
        val dir = applicationDataDir
        if (!Files.exists(dir) || !Files.isDirectory(dir)) return
        // With the default 30 days, a log last modified 31 days ago is deleted and one from 29
        // days ago is kept.
        val cutoff = Instant.now().minus(Duration.ofDays(days))
        // Walks recursively, so .log files in subfolders such as app.bak are also aged out.
        Files.walk(dir).use { stream ->
            stream
                .filter { Files.isRegularFile(it) && it.fileName.toString().endsWith(".log") }
                .forEach { logFile ->
                    runCatching {
                        if (Files.getLastModifiedTime(logFile).toInstant().isBefore(cutoff)) {
                            Files.deleteIfExists(logFile)
                        }
                    }
                }
        }
    }
}
