package com.belvilio.launcher

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.attribute.BasicFileAttributes
import java.time.Duration
import java.time.Instant
import java.util.Comparator

/**
 * Central location for Z TUNE application paths.
 */
object ApplicationPaths {
    private const val APP_NAME = "BelviLio"

    /**
     * Recomputed on every access, so changes to the environment take effect immediately.
     * BELVILIO_APP_DIR wins, then LOCALAPPDATA, then user.home, each followed by BelviLio except
     * the override. Blank variables count as unset.
     */
    val applicationDataDir: Path
        get() {
            val override = System.getenv("BELVILIO_APP_DIR")?.takeIf { it.isNotBlank() }
            if (override != null) {
                return Paths.get(override).toAbsolutePath().normalize()
            }

            val localAppData = System.getenv("LOCALAPPDATA")?.takeIf { it.isNotBlank() }
            return if (localAppData != null) {
                Paths.get(localAppData, APP_NAME).toAbsolutePath().normalize()
            } else {
                Paths.get(System.getProperty("user.home"), APP_NAME).toAbsolutePath().normalize()
            }
        }

    /**
     * Cache and data share one directory, so every derived file lands beside the others.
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

    @Throws(IOException::class)
    fun ensureApplicationDataDirExists() {
        val dir = applicationDataDir
        if (!Files.exists(dir)) {
            Files.createDirectories(dir)
        }
        // An existing but read-only directory also fails here, with IllegalStateException rather
        // than IOException.
        if (!Files.isWritable(dir)) {
            throw IllegalStateException("Application data directory is not writable: $dir")
        }
    }

    /**
     * Remove stale temporary files from previous updates.
     *
     * @param preserveCache If true, keep the cached config file
     */
    fun cleanupStaleUpdaterData(preserveCache: Boolean = false) {
        val baseDir = applicationDataDir
        // listOfNotNull drops the cached config entry when preserveCache is true.
        listOfNotNull(
            updateArchivePath,
            if (!preserveCache) cachedConfigFile else null,
            baseDir.resolve("update.backup"),
            baseDir.resolve(".update-lock"),
            baseDir.resolve("update-state.json")
        ).forEach { path ->
            runCatching {
                if (Files.exists(path)) {
                    if (Files.isDirectory(path)) {
                        // Reverse order visits children before their parent, so directories are
                        // empty when deleted. A failed item is skipped and the rest still go.
                        Files.walk(path).use { stream ->
                            stream.sorted(Comparator.reverseOrder()).forEach { item ->
                                runCatching { Files.deleteIfExists(item) }
                            }
                        }
                    } else {
                        Files.deleteIfExists(path)
                    }
                }
            }
        }
    }

    /**
     * Delete old files from the application data directory to prevent unbounded growth.
     * @param days Delete files older than this many days
     */
    fun cleanupOldLogs(days: Long = 30) {
        val logsDir = applicationDataDir
        if (!Files.exists(logsDir) || !Files.isDirectory(logsDir)) return

        // With the default 30 days, anything last modified more than 30 days ago qualifies. With
        // 0, every file older than now does.
        val cutoffTime = Instant.now().minus(Duration.ofDays(days))
        // Walks the whole data directory recursively, so update archives, cached config and
        // backups older than the cutoff are deleted too, not just logs. Directories are never
        // removed.
        Files.walk(logsDir).use { stream ->
            stream
                .filter { Files.isRegularFile(it) }
                .forEach { file ->
                    try {
                        val attrs = Files.readAttributes(file, BasicFileAttributes::class.java)
                        if (attrs.lastModifiedTime().toInstant().isBefore(cutoffTime)) {
                            Files.deleteIfExists(file)
                        }
                    } catch (_: Exception) {
                        // Skip files that cannot be read or deleted
                    }
                }
        }
    }
}
