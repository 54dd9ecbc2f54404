/*
 * Resolves the per-user directory that holds the updater's config cache, archive, logs and backup,
 * and removes stale files from it. Every path getter calls getApplicationDataDir afresh, so the
 * environment variables are reread and any override is rechecked on each call. The cleanup methods
 * swallow failures on individual files, so one locked or unreadable file does not abort the rest.
 */
package com.belvilio.launcher

import data.remote.AppEnvironment
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.attribute.BasicFileAttributes
import java.time.Duration
import java.time.Instant
import java.util.Comparator

object ApplicationPaths {

    private const val appName = "BelviLio"

    fun getApplicationDataDir(): Path {
        // The environment decides which variable may override the location: one for development,
        // one for the second environment check, and a default.
        val envVar = when {
            AppEnvironment.isDevelopment() -> "ZTUNE_DEV_APP_DIR"
            AppEnvironment.isElgendy() -> "ZTUNE_PARTNER_APP_DIR"
            else -> "BELVILIO_APP_DIR"
        }
        // An unset or blank variable counts as no override, and the method falls through to the
        // LOCALAPPDATA or user.home default.
        val override = System.getenv(envVar)?.takeIf { it.isNotBlank() }
        if (override != null) {
            val path = Paths.get(override).toAbsolutePath().normalize()
            // Reject overrides that contain, or are contained in, another channel's default root.
            val localAppData = System.getenv("LOCALAPPDATA") ?: System.getProperty("user.home")
            val otherChannels = listOf("BelviLio", "BelviLioDev", "BelviLioPartner")
            for (channel in otherChannels) {
                // The entry equal to appName is skipped, so only the BelviLioDev and
                // BelviLioPartner roots are tested.
                if (channel != appName) {
                    val otherChannelRoot = Paths.get(localAppData, channel).toAbsolutePath().normalize()
                    if (path.startsWith(otherChannelRoot) || otherChannelRoot.startsWith(path)) {
                        throw IllegalArgumentException("Application directory override overlaps another channel")
                    }
                }
            }
            return path
        }
        val localData = System.getenv("LOCALAPPDATA")?.takeIf { it.isNotBlank() }
        // Each environment has its own default root, named as in the overlap check above.
        val name = when {
            AppEnvironment.isDevelopment() -> "BelviLioDev"
            AppEnvironment.isElgendy() -> "BelviLioPartner"
            else -> appName
        }
        return if (localData != null) {
            Paths.get(localData, name).toAbsolutePath().normalize()
        } else {
            Paths.get(System.getProperty("user.home"), name).toAbsolutePath().normalize()
        }
    }

    /**
     * All updater files sit directly in the data directory, which is why the cleanup methods below
     * find them there.
     */
    fun getCacheDir(): Path = getApplicationDataDir()
    fun getCachedConfigFile(): Path = getCacheDir().resolve("update-config.xml")
    fun getUpdateArchivePath(): Path = getCacheDir().resolve("update.zip")
    fun getUpdateLogPath(): Path = getCacheDir().resolve("update.log")
    fun getDiagnosticLogPath(): Path = getCacheDir().resolve("update-diagnostic.log")
    fun getBackupDir(): Path = getApplicationDataDir().resolve("app.bak")

    fun ensureApplicationDataDirExists() {
        val directory = getApplicationDataDir()
        if (!Files.exists(directory)) {
            Files.createDirectories(directory)
        }
        // Throws IllegalStateException when the directory exists but cannot be written, so later
        // writes fail early with the path named.
        check(Files.isWritable(directory)) {
            "Application data directory is not writable: $directory"
        }
    }

    /**
     * preserveCache keeps only update-config.xml, and the archive, update.backup and
     * update-state.json are always targeted. Each path is wrapped in runCatching, so one failure
     * does not stop the others.
     */
    fun cleanupStaleUpdaterData(preserveCache: Boolean = false) {
        val root = getApplicationDataDir()
        listOf(
            getUpdateArchivePath(),
            if (preserveCache) null else getCachedConfigFile(),
            root.resolve("update.backup"),
            root.resolve("update-state.json")
        ).filterNotNull().forEach { path ->
            runCatching {
                if (Files.exists(path)) {
                    if (Files.isDirectory(path)) {
                        // Reverse lexicographic order lists children before their parent, so each
                        // directory is already empty when its own delete runs.
                        Files.walk(path).use { paths ->
                            paths.sorted(Comparator.reverseOrder()).forEach(::deleteSilently)
                        }
                    } else {
                        Files.deleteIfExists(path)
                    }
                }
            }
        }
    }

    /**
     * Recursively deletes .log files under the data directory, app.bak included, whose
     * modification time is more than days before now. With the default of 30, a log last written
     * 31 days ago is removed.
     */
    fun cleanupOldLogs(days: Long = 30) {
        val dir = getApplicationDataDir()
        // A missing directory is a no-op rather than an error.
        if (!Files.exists(dir) || !Files.isDirectory(dir)) return
        val cutoff = Instant.now().minus(Duration.ofDays(days))
        Files.walk(dir).use { paths ->
            paths.filter(::isLogFile)
                .forEach { deleteIfOlder(it, cutoff) }
        }
    }

    private fun deleteSilently(file: Path) {
        runCatching { Files.deleteIfExists(file) }
    }

    private fun isLogFile(file: Path): Boolean =
        Files.isRegularFile(file) && file.fileName.toString().endsWith(".log")

    private fun deleteIfOlder(file: Path, cutoff: Instant) {
        try {
            // Unreadable attributes or a failed delete land in the catch below, so one file's
            // failure does not stop the walk.
            val modified = Files.readAttributes(file, BasicFileAttributes::class.java)
                .lastModifiedTime()
                .toInstant()
            if (modified.isBefore(cutoff)) {
                Files.deleteIfExists(file)
            }
        } catch (_: Exception) {
            // ignore best-effort log cleanup entry failures
        }
    }
}
