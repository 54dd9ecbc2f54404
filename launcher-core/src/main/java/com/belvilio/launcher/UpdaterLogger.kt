/*
 * Writes the updater's diagnostic and failure records to a file through java.util.logging. Call
 * init first: it attaches an appending file handler to the named logger and stops records from
 * also reaching parent handlers. Before that, records go only wherever the logger's default
 * configuration sends them. Every other method builds a message, often a multi-line text block,
 * and hands it to log, which stamps it with local time and a component tag and then passes it on
 * with its level and optional throwable.
 */
package com.belvilio.launcher

import java.nio.file.Files
import java.nio.file.Path
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.logging.FileHandler
import java.util.logging.Level
import java.util.logging.Logger
import java.util.logging.SimpleFormatter

object UpdaterLogger {
    private val logger = Logger.getLogger("BelviLioUpdater")
    private val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    /**
     * Stays null until init runs, so getLogFilePath then reports "unknown".
     */
    private var logFilePath: Path? = null

    fun init(appDataDir: Path): Path {
        val logFile = appDataDir.resolve("update-diagnostic.log")
        logFilePath = logFile
        // Creates appDataDir and any missing parents, and does nothing if they already exist;
        // without the directory, the FileHandler could not open its file.
        Files.createDirectories(logFile.parent)
        
        // The true argument opens the file in append mode, so entries from earlier runs are kept;
        // SimpleFormatter writes its own time and level header above each message.
        val fileHandler = FileHandler(logFile.toString(), true).apply {
            formatter = SimpleFormatter()
        }
        logger.addHandler(fileHandler)
        // Once the file handler is attached, records no longer also go to the console handler
        // inherited from the root logger.
        logger.useParentHandlers = false
        
        return logFile
    }

    fun getLogFilePath(): String = logFilePath?.toString() ?: "unknown"

    /**
     * For example, log("DOWNLOAD", "started") produces "[yyyy-MM-dd HH:mm:ss] [DOWNLOAD] started"
     * with the current local time, at INFO unless another level is given.
     */
    fun log(component: String, message: String, level: Level = Level.INFO, throwable: Throwable? = null) {
        val timestamp = LocalDateTime.now().format(formatter)
        val formattedMsg = "[$timestamp] [$component] $message"
        logger.log(level, formattedMsg, throwable)
    }

    /**
     * Empty archive and error lists print "(none)" rather than a blank gap, and a null antivirus
     * value prints "none detected". The package size is shown with two decimals, so 3.14159 prints
     * as 3.14. Errors are numbered from 1.
     */
    fun logDiagnostic(report: UpdaterDiagnostics.DiagnosticReport) {
        log("DIAGNOSTIC", """
            ═════════════════════════════════════════════════════════════
            DIAGNOSTIC REPORT - ${report.timestamp}
            ═════════════════════════════════════════════════════════════
            
            SYSTEM INFORMATION:
              OS             : ${report.osInfo}
              Java Version   : ${report.javaVersion}
              App Version    : ${report.appVersion}
              Running as Admin: ${report.isRunningAsAdmin}
            
            INSTALLATION ENVIRONMENT:
              Install Directory : ${report.installDir}
              Dir Exists        : ${report.installDirExists}
              Dir Writable      : ${report.installDirWritable}
              Temp Directory    : ${report.tempDir}
              Temp Writable     : ${report.tempDirWritable}
              Temp Free Space   : ${report.tempDirFreeSpaceMb} MB
            
            UPDATE PACKAGE:
              Package Path   : ${report.packagePath}
              Exists         : ${report.packageExists}
              Size           : ${"%.2f".format(report.packageSizeMb)} MB
              Hash Valid     : ${report.packageHashValid}
              Archive Entries:
${report.archiveEntries.joinToString("\n") { "                $it" }.ifEmpty { "                (none)" }}
            
            PROCESS & FILE STATUS:
              App Running    : ${report.isAppRunning}
              Locked Files   : ${if (report.lockedFiles.isEmpty()) "none" else report.lockedFiles.joinToString(", ")}
              Antivirus      : ${report.antivirusDetected ?: "none detected"}
            
            ERRORS DETECTED: ${report.errors.size}
            ${report.errors.mapIndexed { i, err -> "  ${i + 1}. $err" }.joinToString("\n").ifEmpty { "  (none)" }}
            
            ═════════════════════════════════════════════════════════════
        """.trimIndent())
    }

    /**
     * Logged at SEVERE. The cause's stack trace is written into the message text rather than
     * passed as a throwable, and a null cause prints "none" and "(none)".
     */
    fun logInstallError(error: InstallError) {
        log("INSTALL_ERROR", """
            ╔═════════════════════════════════════════════════════════════╗
            ║ INSTALLATION FAILED                                        ║
            ╚═════════════════════════════════════════════════════════════╝
            
            Error Code    : ${error.code}
            Message       : ${error.message}
            User Fix      : ${error.fix}
            Exception     : ${error.cause?.javaClass?.simpleName ?: "none"}
            Exception Msg : ${error.cause?.message ?: "none"}
            
            Stack Trace:
            ${error.cause?.stackTraceToString() ?: "  (none)"}
            
            ╔═════════════════════════════════════════════════════════════╗
        """.trimIndent(), Level.SEVERE)
    }

    fun logSuccess() {
        log("INSTALL", "=== INSTALLATION SUCCESS ===")
    }

    fun logRollback(cause: String) {
        log("ROLLBACK", "Rolling back installation due to: $cause")
    }

    fun logRollbackComplete() {
        log("ROLLBACK", "Rollback completed successfully")
    }

    /**
     * Unlike logInstallError, this passes the throwable to the logger, so the handler's formatter
     * appends the stack trace itself.
     */
    fun logRollbackFailed(error: Throwable) {
        log("ROLLBACK_ERROR", "Rollback failed - manual intervention may be required", Level.SEVERE, error)
    }

    /**
     * prependIndent adds four spaces to each stack-trace line, so the trace sits below the tree
     * branches as a block.
     */
    fun logConfigurationError(phase: String, url: String, error: Throwable) {
        log("CONFIG_ERROR", """
            Configuration Loading Failed
            ├─ Phase: $phase
            ├─ Source URL: $url
            ├─ Exception Type: ${error.javaClass.simpleName}
            ├─ Message: ${error.message}
            └─ Full Stack:
            ${error.stackTraceToString().prependIndent("    ")}
        """.trimIndent(), Level.SEVERE)
    }
}
