/*
 * Gathers a snapshot of the conditions an update depends on and returns it as one
 * DiagnosticReport. run checks the install and temp folders, the update package, other processes,
 * admin rights, the antivirus product and locked binaries, in a fixed order. It builds one shared
 * error list as it goes, and verifyPackageIntegrity writes into that list directly. Every probe
 * catches its own exceptions, so a failing check adds an error code or leaves a default value
 * instead of ending the run.
 */
package com.belvilio.launcher

import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.zip.ZipFile

object UpdaterDiagnostics {

    /**
     * Plain result holder; errors holds coded strings such as "LOW_DISK_SPACE: ..." in the order
     * run detected them.
     */
    data class DiagnosticReport(
        val timestamp: String,
        val osInfo: String,
        val javaVersion: String,
        val appVersion: String,
        val installDir: String,
        val installDirExists: Boolean,
        val installDirWritable: Boolean,
        val tempDir: String,
        val tempDirWritable: Boolean,
        val tempDirFreeSpaceMb: Long,
        val packagePath: String,
        val packageExists: Boolean,
        val packageSizeMb: Double,
        val packageHashValid: Boolean,
        val archiveEntries: List<String>,
        val isAppRunning: Boolean,
        val isRunningAsAdmin: Boolean,
        val antivirusDetected: String?,
        val lockedFiles: List<String>,
        val errors: List<String>
    )

    /**
     * Always returns a report; problems surface as entries in errors, never as thrown exceptions
     * from the probes below.
     */
    fun run(packagePath: String, installDir: String): DiagnosticReport {
        val errors = mutableListOf<String>()

        val timestamp = LocalDateTime.now()
            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        val osInfo = "${System.getProperty("os.name")} ${System.getProperty("os.version")} ${System.getProperty("os.arch")}"
        val javaVersion = System.getProperty("java.version")

        val installDirPath = Path.of(installDir)
        val installDirExists = Files.exists(installDirPath)
        /**
         * Writability is proven by creating and deleting a uniquely named file; the nanoTime
         * suffix keeps createFile from failing on a leftover probe file.
         */
        val installDirWritable = try {
            val testFile = installDirPath.resolve(".write_test_${System.nanoTime()}")
            Files.createFile(testFile)
            Files.delete(testFile)
            true
        } catch (e: Exception) {
            errors.add("INSTALL_DIR_NOT_WRITABLE: ${e::class.java.simpleName}: ${e.message}")
            false
        }

        val tempDir = System.getProperty("java.io.tmpdir")
        val tempDirPath = Path.of(tempDir)
        val tempDirWritable = try {
            val testFile = tempDirPath.resolve(".write_test_${System.nanoTime()}")
            Files.createFile(testFile)
            Files.delete(testFile)
            true
        } catch (e: Exception) {
            errors.add("TEMP_DIR_NOT_WRITABLE: ${e::class.java.simpleName}: ${e.message}")
            false
        }

        /**
         * Integer division truncates, e.g. 524,812,288 free bytes / 1,048,576 gives 500 MB;
         * anything under 200 adds LOW_DISK_SPACE.
         */
        val freeSpace = tempDirPath.toFile().freeSpace / (1024 * 1024)
        if (freeSpace < 200) {
            errors.add("LOW_DISK_SPACE: Only ${freeSpace}MB free in temp dir")
        }

        val packageFile = Path.of(packagePath)
        val packageExists = Files.exists(packageFile)
        /**
         * Size is reported as a fraction, e.g. 3,145,728 bytes gives 3.0 MB.
         */
        val packageSizeMb = if (packageExists) Files.size(packageFile).toDouble() / (1024 * 1024) else 0.0
        /**
         * The hash and archive steps run only when the file exists, so a missing package yields
         * false and an empty entry list without extra errors.
         */
        val packageHashValid = if (packageExists) verifyPackageIntegrity(packageFile, errors) else false
        val archiveEntries = if (packageExists) listArchiveEntries(packageFile) else emptyList()

        /**
         * Absolute, normalized paths make the substring match against other processes' command
         * lines independent of how installDir was written.
         */
        val launcherJarPath = installDirPath.resolve("launcher.jar").toAbsolutePath().normalize().toString()
        val composeJarPath = installDirPath.resolve("composeApp-all.jar").toAbsolutePath().normalize().toString()
        /**
         * The current process is excluded so the updater never counts itself as the running app.
         */
        val isAppRunning = try {
            ProcessHandle.allProcesses()
                .filter { it.pid() != ProcessHandle.current().pid() }
                .anyMatch { handle ->
                    val command = handle.info().command().orElse("").replace('/', '\\')
                    val commandLine = handle.info().commandLine().orElse("").replace('/', '\\')
                    command.contains(launcherJarPath, ignoreCase = true) ||
                        command.contains(composeJarPath, ignoreCase = true) ||
                        commandLine.contains(launcherJarPath, ignoreCase = true) ||
                        commandLine.contains(composeJarPath, ignoreCase = true)
                }
        } catch (e: Exception) {
            errors.add("PROCESS_CHECK_FAILED: ${e.message}")
            false
        }
        if (isAppRunning) errors.add("APP_STILL_RUNNING: ZTune.exe is still running — cannot replace locked files")

        // "net session" exits with 0 only when run with administrator rights
        val isRunningAsAdmin = try {
            val proc = ProcessBuilder("net", "session")
                .redirectErrorStream(true)
                .start()
            // waitFor blocks until the command ends; any start failure, such as a missing
            // executable, counts as not admin.
            proc.waitFor() == 0
        } catch (_: Exception) { false }
        /**
         * Lacking admin rights is only reported when the folder path contains "Program Files",
         * matched case-insensitively.
         */
        if (!isRunningAsAdmin && installDir.contains("Program Files", ignoreCase = true)) {
            errors.add("NOT_ADMIN: Install dir is in Program Files but updater lacks admin rights")
        }

        val antivirusDetected = detectAntivirus()

        val lockedFiles = findLockedFiles(installDir)
        if (lockedFiles.isNotEmpty()) {
            // At most five names are shown, e.g. eight locked files print five names then "and 3
            // more".
            errors.add("LOCKED_FILES: ${lockedFiles.take(5).joinToString(", ")}${if (lockedFiles.size > 5) " and ${lockedFiles.size - 5} more" else ""}")
        }

        val appVersion = getAppVersion()

        return DiagnosticReport(
            timestamp = timestamp,
            osInfo = osInfo,
            javaVersion = javaVersion,
            appVersion = appVersion,
            installDir = installDir,
            installDirExists = installDirExists,
            installDirWritable = installDirWritable,
            tempDir = tempDir,
            tempDirWritable = tempDirWritable,
            tempDirFreeSpaceMb = freeSpace,
            packagePath = packagePath,
            packageExists = packageExists,
            packageSizeMb = packageSizeMb,
            packageHashValid = packageHashValid,
            archiveEntries = archiveEntries,
            isAppRunning = isAppRunning,
            isRunningAsAdmin = isRunningAsAdmin,
            antivirusDetected = antivirusDetected,
            lockedFiles = lockedFiles,
            errors = errors
        )
    }

    /**
     * Returns the first non-blank output line that lacks the column name "displayName", trimmed,
     * or null when output is blank, reports no instances, or the command fails.
     */
    private fun detectAntivirus(): String? {
        return try {
            val proc = ProcessBuilder("powershell", "-command",
                "Get-CimInstance -Namespace root/SecurityCenter2 -ClassName AntivirusProduct | Select-Object displayName"
            ).redirectErrorStream(true).start()
            val output = proc.inputStream.bufferedReader().readText()
            if (output.isNotBlank() && !output.contains("no instances")) {
                output.lines().firstOrNull { it.isNotBlank() && !it.contains("displayName") }?.trim()
            } else null
        } catch (_: Exception) { null }
    }

    /**
     * Tests only .exe and .dll files and records bare file names, not paths; if the walk throws,
     * the names found so far are kept.
     */
    private fun findLockedFiles(dir: String): List<String> {
        val locked = mutableListOf<String>()
        try {
            val dirFile = Path.of(dir).toFile()
            dirFile.walkTopDown().forEach { file ->
                if (file.isFile && (file.name.endsWith(".exe") || file.name.endsWith(".dll"))) {
                    // Opening for writing fails while another process holds the file
                    try {
                        // Opening in "rw" mode writes nothing, so a successful open followed by
                        // close leaves the file unchanged.
                        RandomAccessFile(file, "rw").close()
                    } catch (_: Exception) {
                        locked.add(file.name)
                    }
                }
            }
        } catch (_: Exception) {}
        // Capped at ten names, so run's "more" count never exceeds five.
        return locked.take(10)
    }

    /**
     * Returns true once the whole file has been read and its SHA-256 logged; the digest is not
     * compared against any value here.
     */
    private fun verifyPackageIntegrity(file: Path, errors: MutableList<String>): Boolean {
        return try {
            val expectedSize = Files.size(file)
            // Threshold is 1,048,576 bytes; the early return skips hashing and reports
            // PACKAGE_TOO_SMALL.
            if (expectedSize < 1024 * 1024) {
                errors.add("PACKAGE_TOO_SMALL: File size ${expectedSize} bytes, expected at least 1MB")
                return false
            }
            val digest = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(65536)
            Files.newInputStream(file).buffered().use { stream ->
                var bytesRead: Int
                // Reads in 64 KB chunks and feeds only the bytesRead part of the buffer, so the
                // final partial chunk adds no stale bytes.
                while (stream.read(buffer).also { bytesRead = it } != -1) {
                    digest.update(buffer, 0, bytesRead)
                }
            }
            // Each byte becomes two lowercase hex digits, giving a 64-character string.
            val hash = digest.digest().joinToString("") { "%02x".format(it) }
            UpdaterLogger.log("DIAGNOSTIC", "Package SHA-256: $hash")
            true
        } catch (e: Exception) {
            errors.add("PACKAGE_HASH_FAILED: ${e.message}")
            false
        }
    }

    /**
     * Reads a system property, falling back to "unknown" when it is unset or cannot be read.
     */
    private fun getAppVersion(): String {
        return try {
            System.getProperty("ztune.app.version", "unknown")
        } catch (_: Exception) { "unknown" }
    }

    /**
     * A corrupt or non-zip file yields a one-element list holding an ARCHIVE_ENTRY_READ_FAILED
     * marker, so callers must not treat every element as a real entry.
     */
    private fun listArchiveEntries(file: Path): List<String> {
        return try {
            ZipFile(file.toFile()).use { zipFile ->
                val entries = mutableListOf<String>()
                val it = zipFile.entries()
                while (it.hasMoreElements()) {
                    val entry = it.nextElement()
                    // Backslashes become forward slashes so entry names read the same whichever
                    // separator the archive used.
                    entries.add(entry.name.replace('\\', '/'))
                }
                entries
            }
        } catch (e: Exception) {
            listOf("ARCHIVE_ENTRY_READ_FAILED: ${e::class.java.simpleName}: ${e.message}")
        }
    }
}
