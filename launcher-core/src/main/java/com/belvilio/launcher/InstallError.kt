/*
 * Models installation failures as a closed set of value objects rather than exceptions: each
 * subclass fixes its code and fix text and builds its message by interpolating its constructor
 * arguments. Five subclasses pass the causing Throwable through to cause, and the rest leave it
 * null. Because the class is sealed, a when over InstallError can cover every case without an else
 * branch.
 */
package com.belvilio.launcher

/**
 * Classification of installation failures.
 * Each error carries a code, a message and user-facing remediation steps.
 */
sealed class InstallError(
    val code: String,
    val message: String,
    val cause: Throwable? = null,
    val fix: String = ""
) {

    class NoAdminRights(dir: String) : InstallError(
        code = "ERR_NO_ADMIN",
        message = "Insufficient permissions to write to: $dir",
        fix = "Right-click Z TUNE Updater -> Run as Administrator"
    )

    /**
     * The 200MB figure is fixed text in the message and is not compared with freeMb here.
     */
    class DiskFull(freeMb: Long) : InstallError(
        code = "ERR_DISK_FULL",
        message = "Not enough disk space. Only ${freeMb}MB available (need at least 200MB)",
        fix = "Free up disk space and try again"
    )

    class AppStillRunning : InstallError(
        code = "ERR_APP_RUNNING",
        message = "Z TUNE is still running in the background",
        fix = "Please close Z TUNE completely and try again"
    )

    /**
     * Only the first three names are listed; for five files the message ends with the first three
     * joined by commas plus " and 2 more". An empty list leaves the message ending in ": ".
     */
    class FileLocked(files: List<String>) : InstallError(
        code = "ERR_FILE_LOCKED",
        message = "Files are locked by another process: ${files.take(3).joinToString(", ")}" +
            if (files.size > 3) " and ${files.size - 3} more" else "",
        fix = "Restart your PC and try again before opening any other programs"
    )

    /**
     * The antivirus name appears in both the message and the fix text.
     */
    class AntivirusBlocked(av: String) : InstallError(
        code = "ERR_AV_BLOCKED",
        message = "Antivirus ($av) may have blocked or quarantined the update",
        fix = "Temporarily disable $av and try again, or add Z TUNE to your AV whitelist"
    )

    /**
     * If the cause has no message, the string template inserts the text "null".
     */
    class TempDirNotWritable(cause: Throwable) : InstallError(
        code = "ERR_TEMP_NOT_WRITABLE",
        message = "Temporary directory is not writable: ${cause.message}",
        cause = cause,
        fix = "Check disk permissions and temp folder accessibility"
    )

    class ExtractionFailed(cause: Throwable) : InstallError(
        code = "ERR_EXTRACT_FAIL",
        message = "Failed to extract update package: ${cause.message}",
        cause = cause,
        fix = "Re-download the update and try again"
    )

    class CopyFailed(file: String, cause: Throwable) : InstallError(
        code = "ERR_COPY_FAIL",
        message = "Failed to copy file '$file': ${cause.message}",
        cause = cause,
        fix = "Close all programs and try again as Administrator"
    )

    /**
     * Used when restoring after a failed install also fails, so the cause here is the rollback
     * error.
     */
    class RollbackFailed(cause: Throwable) : InstallError(
        code = "ERR_ROLLBACK",
        message = "Installation failed AND rollback failed: ${cause.message}",
        cause = cause,
        fix = "Please reinstall Z TUNE manually from the website"
    )

    class PackageNotFound(path: String) : InstallError(
        code = "ERR_PKG_NOT_FOUND",
        message = "Update package not found at: $path",
        fix = "Try downloading the update again"
    )

    /**
     * This is the only subclass that keeps its argument as a public property, so callers can read
     * hashInfo directly.
     */
    class PackageCorrupted(val hashInfo: String) : InstallError(
        code = "ERR_PKG_CORRUPTED",
        message = "Update package is corrupted or incomplete (details: $hashInfo)",
        fix = "Re-download the update - the file was corrupted during download"
    )

    /**
     * Both sizes are in bytes; for example, expected 1000 and actual 900 reads "expected 1000
     * bytes, got 900 bytes".
     */
    class InvalidPackageSize(expected: Long, actual: Long) : InstallError(
        code = "ERR_INVALID_PKG_SIZE",
        message = "Package size mismatch: expected ${expected} bytes, got ${actual} bytes",
        fix = "Re-download the update - the downloaded file is incomplete"
    )

    class PackageStructureMismatch(details: String) : InstallError(
        code = "ERR_PKG_STRUCTURE_MISMATCH",
        message = "Update package layout does not match the installer's expected structure (details: $details)",
        fix = "Rebuild and republish the update so the config and archive layout match"
    )

    /**
     * The message starts with the cause's fully qualified class name, so errors that have no
     * message text can still be told apart.
     */
    class Unknown(cause: Throwable) : InstallError(
        code = "ERR_UNKNOWN",
        message = "Unexpected error: ${cause.javaClass.name}: ${cause.message}",
        cause = cause,
        fix = "Send the log file to support"
    )
}
