/*
 * Runs a JavaFX updater window that loads a signed update4j configuration, downloads and checks an
 * update archive, installs it with a backup and rollback, and then starts the installed
 * application. start builds the window, attaches file logging, and runs runLauncherFlow on a
 * worker thread. runLauncherFlow loads the config from the network, falling back to a cached copy,
 * and hands it to runUpdate. If that fails, it either launches the already installed version or
 * shows an error. runUpdate stores a detailed InstallError in lastInstallError just before it
 * throws InstallException, and runLauncherFlow's catch reads that field to pick a rich dialog or a
 * plain message. A properties file keyed by the SHA-256 of the raw config makes later runs skip
 * retrying a config whose checksum failed within the last twelve hours.
 */
package com.belvilio.launcher

import java.io.IOException
import java.io.StringReader
import java.net.URL
import java.nio.file.AccessDeniedException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.FileSystemException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.security.PublicKey
import java.security.cert.CertPathValidatorException
import java.security.cert.CertificateFactory
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Comparator
import java.util.Properties
import java.util.logging.FileHandler
import java.util.logging.Level
import java.util.logging.Logger
import java.util.logging.SimpleFormatter
import java.util.zip.ZipFile

import javafx.application.Application
import javafx.application.Platform
import javafx.geometry.Pos
import javafx.scene.Scene
import javafx.scene.control.Label
import javafx.scene.control.ProgressBar
import javafx.scene.layout.VBox
import javafx.stage.Stage

import javax.xml.parsers.DocumentBuilderFactory

import org.update4j.Archive
import org.update4j.Configuration
import org.update4j.UpdateOptions
import org.update4j.service.UpdateHandler
import org.w3c.dom.Element
import org.xml.sax.InputSource

/**
 * All network, file and process work runs on a background thread, so every change to the label or
 * progress bar is posted with Platform.runLater.
 */
class LauncherUI : Application() {

    /**
     * These lateinit fields are set in start and setupLogging; any method that uses them before
     * start has run throws UninitializedPropertyAccessException.
     */
    private lateinit var statusLabel: Label
    private lateinit var progressBar: ProgressBar
    private lateinit var logFile: Path
    private lateinit var stageRef: Stage

    /**
     * setupLogging gives this logger a file handler and turns off parent handlers, so its records
     * go only to the update log file and not to the console.
     */
    private val logger = Logger.getLogger("BelviLioUpdater")
    /**
     * Reset at the start of each flow run, written just before runUpdate throws InstallException,
     * and read in runLauncherFlow's catch to choose the dialog over the generic message.
     */
    private var lastInstallError: InstallError? = null

    /**
     * Builds a fixed 400x150 window with a label above a 300-wide progress bar. Logging is set up
     * on the FX thread before the worker starts, so the handlers exist before the flow writes its
     * first record.
     */
    override fun start(primaryStage: Stage) {
        stageRef = primaryStage
        statusLabel = Label("Initializing...")
        progressBar = ProgressBar(0.0).apply {
            prefWidth = 300.0
        }

        val root = VBox(20.0, statusLabel, progressBar).apply {
            alignment = Pos.CENTER
        }

        primaryStage.scene = Scene(root, 400.0, 150.0)
        primaryStage.title = "ztune Updater"
        primaryStage.isResizable = false
        primaryStage.show()

        setupLogging()

        // Keeps downloading and installing off the FX application thread so the window stays
        // responsive while the update runs.
        Thread {
            runLauncherFlow()
        }.start()
    }

    private fun setupLogging() {
        // The data directory must exist before cleanup runs and before the log file is created
        // inside it.
        ApplicationPaths.ensureApplicationDataDirExists()

        // Clean up old logs and stale updater data
        try {
            ApplicationPaths.cleanupOldLogs(30)
            ApplicationPaths.cleanupStaleUpdaterData(false)
        } catch (e: Exception) {
            // The file logger is not attached yet, so a cleanup failure can only go to stderr; it
            // never stops startup.
            System.err.println("Warning: cleanup error: ${e.message}")
        }

        logFile = ApplicationPaths.getUpdateLogPath()
        Files.createDirectories(logFile.parent)

        // The second argument makes the handler append, so each run adds to the same log file
        // instead of replacing it.
        val fileHandler = FileHandler(logFile.toString(), true)
        fileHandler.formatter = SimpleFormatter()
        logger.addHandler(fileHandler)
        logger.useParentHandlers = false

        UpdaterLogger.init(ApplicationPaths.getApplicationDataDir())

        // A failure here is only logged as a warning, so missing diagnostics never block the
        // update.
        try {
            emitStartupDiagnostics()
        } catch (e: Exception) {
            log(Level.WARNING, "Failed to emit startup diagnostics", e)
        }
    }

    /**
     * Loads the config, may skip a known-bad config, and runs the update. On any exception it
     * deletes the partial archive and records a checksum failure for backoff. Unless the failure
     * is a local access or lock conflict, it then tries to start the installed version; otherwise
     * it shows the stored InstallError in a dialog or a mapped plain-language message.
     */
    private fun runLauncherFlow() {
        val configUrl = resolveConfigUrl()
        var loadedConfig: LoadedConfiguration? = null
        // Cleared so that a retry started from the error dialog cannot show the InstallError left
        // over from the previous attempt.
        lastInstallError = null

        try {
            loadedConfig = loadConfiguration(configUrl)
            // Skips only when the same config hash failed a checksum within the backoff window. If
            // no installed version can be launched, control falls through and the update is
            // attempted anyway.
            if (shouldSkipUpdateAttempt(loadedConfig.rawContent)) {
                UpdaterLogger.log(
                    "UPDATE",
                    "Skipping update retry for known-bad config because the same config failed recently."
                )
                if (tryLaunchInstalledVersion(loadedConfig.configuration)) {
                    showStatus("Launching installed version...", 1.0)
                    Platform.runLater { stageRef.hide() }
                    return
                }
            }

            runUpdate(loadedConfig)

        } catch (error: Exception) {
            log(Level.SEVERE, "Update failed", error)
            // A failed or partial download must not stay on disk, because the next runUpdate
            // expects to start from an empty archive path.
            cleanupUpdateArchive()
            // If the config never loaded there is no raw text to hash, so nothing is recorded; the
            // called method also ignores errors that are not checksum mismatches.
            loadedConfig?.let { recordKnownBadConfigIfNeeded(it.rawContent, error) }

            // Access-denied and file-lock failures skip the fallback launch, so the user sees the
            // conflict instead of a silently started old version. Every other failure tries the
            // installed version first.
            if (!isLocalInstallConflict(error) &&
                tryLaunchInstalledVersion(loadedConfig?.configuration)
            ) {
                showStatus("Update unavailable. Launching current installed version...", 0.0)
                Platform.runLater { stageRef.hide() }
                return
            }

            // If we have a detailed InstallError, show the rich dialog
            if (lastInstallError != null) {
                // The dialog's retry callback starts a new worker thread that runs the whole flow
                // again, including a fresh config download.
                javafx.application.Platform.runLater {
                    InstallErrorDialog(
                        error = lastInstallError!!,
                        logFilePath = UpdaterLogger.getLogFilePath(),
                        onRetry = { Thread { runLauncherFlow() }.start() },
                        onClose = { stageRef.close() }
                    ).show()
                }
            } else {
                // Fallback to generic error message
                val safeError = buildUserSafeUpdateError(error)
                // Joins message and suggestion with a space; a null suggestion is dropped rather
                // than printed as "null".
                val safeMessage = listOfNotNull(safeError.message, safeError.suggestion).joinToString(" ")
                showError(safeMessage)
            }
        }
    }

    /**
     * Steps run in a fixed order: remove the stale archive, resolve paths, and check whether an
     * update is needed. If so, it downloads, runs diagnostics, checks the archive, then backs up
     * and installs. Finally it caches the config, clears backoff state, and launches. A failure at
     * any step throws before the config is cached or launched.
     */
    private fun runUpdate(loadedConfig: LoadedConfiguration) {
        val config = loadedConfig.configuration
        val updateZip = getUpdateArchivePath()
        deleteIfExistsQuietly(updateZip)

        showStatus("Checking for updates...", 0.0)

        // app.dir resolves to the dynamic property that readVerifiedConfiguration sets to the
        // application data directory.
        val appDir = Paths.get(config.getResolvedProperty("app.dir"))
        val appFolder = appDir.resolve("app")
        // The jar path is used only to spot a running copy of the application; nothing here reads
        // or writes the jar.
        val appJar = appFolder.resolve("composeApp-all.jar")

        Files.createDirectories(appFolder)

        val needsUpdate = config.requiresUpdate()
        // Captured and changed by the handler below, so each quarter milestone is logged at most
        // once per update.
        var lastLoggedDownloadMilestone = 0

        val handler = object : UpdateHandler {

            override fun updateCheckUpdatesProgress(percent: Float) {
                Platform.runLater {
                    progressBar.progress = percent.toDouble()
                }
                if (percent >= 1.0f) {
                    UpdaterLogger.log("DOWNLOAD", "Update check complete")
                }
            }

            override fun updateDownloadProgress(percent: Float) {
                Platform.runLater {
                    progressBar.progress = percent.toDouble()
                }
                // Rounds down to the last quarter passed, for example 0.6 maps to 50. If 25 was
                // logged last, "50%" is logged; a later 0.7 also maps to 50 and is not logged
                // again. A jump from 0.1 to 0.8 logs only 75.
                val milestone = when {
                    percent >= 1.0f -> 100
                    percent >= 0.75f -> 75
                    percent >= 0.5f -> 50
                    percent >= 0.25f -> 25
                    else -> 0
                }
                if (milestone > lastLoggedDownloadMilestone) {
                    lastLoggedDownloadMilestone = milestone
                    UpdaterLogger.log("DOWNLOAD", "Download progress: $milestone%")
                }
            }
        }

        if (needsUpdate) {
            // Both checks run before the download so no bandwidth is spent on an install that
            // cannot succeed. Their FileSystemException and AccessDeniedException are what
            // isLocalInstallConflict recognises, so these failures block the fallback launch.
            ensureApplicationNotRunning(appJar)
            ensureInstallFolderWritable(appFolder)

            showStatus("Downloading update...", 0.0)
            UpdaterLogger.log("UPDATE", "Starting download to archive: $updateZip")

            // Create archive options with wrapped exception handling
            val archiveOptions = try {
                // Asks update4j to download the files into an archive at updateZip rather than
                // install them in place; installing comes later through Archive.read.
                UpdateOptions.archive(updateZip).updateHandler(handler)
            } catch (e: Exception) {
                val logMsg = "Update options creation threw exception: ${e.javaClass.name}: ${e.message}"
                UpdaterLogger.log("UPDATE", logMsg, Level.SEVERE, e)
                throw e
            }

            // Download the archive with wrapped exception handling
            val result = try {
                // The exception is logged with its class and then rethrown unchanged, so the
                // classification in runLauncherFlow sees the original cause chain.
                UpdateBridge.updateWithArchive(config, archiveOptions)
            } catch (e: Exception) {
                val logMsg = "config.update() threw exception: ${e.javaClass.name}: ${e.message}"
                UpdaterLogger.log("UPDATE", logMsg, Level.SEVERE, e)
                throw e
            }

            val resultExceptionClass = result.exception?.javaClass?.name ?: "none"
            UpdaterLogger.log("UPDATE", "config.update() completed. Result exception: $resultExceptionClass")

            // Capture result exception if download failed
            if (result.exception != null) {
                // A download failure can be reported in the result instead of thrown, so it is
                // rethrown here to enter the same failure path.
                val ex = result.exception!!
                val logMsg = "Update result contained exception: ${ex.javaClass.name}: ${ex.message}"
                UpdaterLogger.log("UPDATE", logMsg, Level.SEVERE, ex)
                throw ex
            }

            // Covers a result that carries no exception but left no archive behind; the installer
            // has nothing to read in that case.
            if (!Files.exists(updateZip)) {
                val msg = "Update archive was not created: $updateZip"
                UpdaterLogger.log("UPDATE", msg, Level.SEVERE)
                throw IllegalStateException(msg)
            }
        }

        // ===== PRE-UPDATE DIAGNOSTIC CHECKS =====
        if (needsUpdate) {
            showStatus("Running diagnostics...", 0.0)
            val diagnostic = UpdaterDiagnostics.run(updateZip.toString(), appFolder.toString())
            UpdaterLogger.logDiagnostic(diagnostic)

            // The first matching condition wins, so the order sets which error the user sees. For
            // example, a running app together with low disk space reports AppStillRunning. The
            // disk check fails below 200 MB: 150 fails and exactly 200 passes.
            when {
                diagnostic.isAppRunning -> {
                    val error = InstallError.AppStillRunning()
                    UpdaterLogger.logInstallError(error)
                    lastInstallError = error
                    throw InstallException(error)
                }
                !diagnostic.packageExists -> {
                    val error = InstallError.PackageNotFound(updateZip.toString())
                    UpdaterLogger.logInstallError(error)
                    lastInstallError = error
                    throw InstallException(error)
                }
                !diagnostic.packageHashValid -> {
                    val error = InstallError.PackageCorrupted("size: ${String.format("%.2f", diagnostic.packageSizeMb)}MB")
                    UpdaterLogger.logInstallError(error)
                    lastInstallError = error
                    throw InstallException(error)
                }
                !diagnostic.installDirWritable -> {
                    val error = InstallError.NoAdminRights(appFolder.toString())
                    UpdaterLogger.logInstallError(error)
                    lastInstallError = error
                    throw InstallException(error)
                }
                diagnostic.lockedFiles.isNotEmpty() -> {
                    val error = InstallError.FileLocked(diagnostic.lockedFiles)
                    UpdaterLogger.logInstallError(error)
                    lastInstallError = error
                    throw InstallException(error)
                }
                diagnostic.tempDirFreeSpaceMb < 200 -> {
                    val error = InstallError.DiskFull(diagnostic.tempDirFreeSpaceMb)
                    UpdaterLogger.logInstallError(error)
                    lastInstallError = error
                    throw InstallException(error)
                }
            }

            log(Level.INFO, "All pre-checks passed. Proceeding with installation...")
            // ===== END PRE-UPDATE CHECKS =====

            showStatus("Installing update...", 0.0)

            // ArchiveStructureMismatchException is a subclass of IllegalStateException, so it must
            // be caught first to keep layout problems apart from the size mismatches that map to
            // PackageCorrupted.
            try {
                verifyDownloadedArchive(loadedConfig, updateZip)
            } catch (ex: ArchiveStructureMismatchException) {
                val error = InstallError.PackageStructureMismatch(ex.message ?: "Archive structure did not match the expected layout")
                UpdaterLogger.logInstallError(error)
                lastInstallError = error
                throw InstallException(error)
            } catch (ex: Exception) {
                val error = InstallError.PackageCorrupted(ex.message ?: "Archive verification failed")
                UpdaterLogger.logInstallError(error)
                lastInstallError = error
                throw InstallException(error)
            }

            // The backup is a sibling of the app folder, so it is not inside the folder that
            // rollback deletes.
            val backup = appDir.resolve("app.bak")

            // ===== SAFER INSTALLATION STEP =====
            try {
                // Make backup BEFORE installing
                if (Files.exists(appFolder)) {
                    // The backup is made before anything is extracted, so performRollback can put
                    // back the exact previous tree if the install throws partway through.
                    backupFolder(appFolder, backup)
                    log(Level.INFO, "Backup created at: $backup")
                }

                // Attempt installation directly from archive
                Archive.read(updateZip.toString())
                    .install()

                // Clean up backup on success
                deleteRecursively(backup)
                // The install returned without throwing, and the backup was deleted on the line
                // before, so no rollback is possible after this point.
                log(Level.INFO, "Update installed successfully to $appDir")
                UpdaterLogger.logSuccess()
            } catch (ex: java.util.zip.ZipException) {
                // ZipException and FileNotFoundException are subclasses of IOException, so they
                // are caught ahead of the generic IOException handler. Each handler records the
                // error, rolls back, and then throws InstallException.
                val error = InstallError.ExtractionFailed(ex)
                UpdaterLogger.logInstallError(error)
                lastInstallError = error
                log(Level.SEVERE, "Update installation failed (zip error), rolling back", ex)
                UpdaterLogger.logRollback("Extraction failed: ${ex.message}")
                performRollback(backup, appFolder, ex)
                throw InstallException(error)
            } catch (ex: java.io.FileNotFoundException) {
                val error = InstallError.CopyFailed(ex.message ?: "unknown", ex)
                UpdaterLogger.logInstallError(error)
                lastInstallError = error
                log(Level.SEVERE, "Update installation failed (file not found), rolling back", ex)
                UpdaterLogger.logRollback("File copy failed: ${ex.message}")
                performRollback(backup, appFolder, ex)
                throw InstallException(error)
            } catch (ex: SecurityException) {
                val error = InstallError.NoAdminRights(appFolder.toString())
                UpdaterLogger.logInstallError(error)
                lastInstallError = error
                log(Level.SEVERE, "Update installation failed (security), rolling back", ex)
                UpdaterLogger.logRollback("Security exception: ${ex.message}")
                performRollback(backup, appFolder, ex)
                throw InstallException(error)
            } catch (ex: java.io.IOException) {
                // Lock problems are found from the message text. For example, "...being used by
                // another process" becomes FileLocked with that message as its only entry; any
                // other IOException becomes CopyFailed.
                val isLockError = ex.message?.let {
                    it.contains("locked", ignoreCase = true) ||
                    it.contains("being used", ignoreCase = true) ||
                    it.contains("access denied", ignoreCase = true)
                } ?: false
                val error = if (isLockError) {
                    InstallError.FileLocked(listOf(ex.message ?: "unknown file"))
                } else {
                    InstallError.CopyFailed(ex.message ?: "unknown", ex)
                }
                UpdaterLogger.logInstallError(error)
                lastInstallError = error
                log(Level.SEVERE, "Update installation failed (IO error), rolling back", ex)
                UpdaterLogger.logRollback("IO error: ${ex.message}")
                performRollback(backup, appFolder, ex)
                throw InstallException(error)
            } catch (ex: java.util.zip.ZipException) {
                val error = InstallError.ExtractionFailed(ex)
                UpdaterLogger.logInstallError(error)
                lastInstallError = error
                log(Level.SEVERE, "Update installation failed (zip exception), rolling back", ex)
                UpdaterLogger.logRollback("Extraction failed: ${ex.message}")
                performRollback(backup, appFolder, ex)
                throw InstallException(error)
            } catch (ex: FileAlreadyExistsException) {
                val error = InstallError.CopyFailed("File already exists", ex)
                UpdaterLogger.logInstallError(error)
                lastInstallError = error
                log(Level.SEVERE, "Update installation failed (file already exists), rolling back", ex)
                UpdaterLogger.logRollback("File already exists: ${ex.message}")
                performRollback(backup, appFolder, ex)
                throw InstallException(error)
            } catch (ex: Exception) {
                val error = InstallError.Unknown(ex)
                UpdaterLogger.logInstallError(error)
                lastInstallError = error
                log(Level.SEVERE, "Update installation failed (unknown), rolling back", ex)
                UpdaterLogger.logRollback("Unknown error: ${ex.message}")
                // Only this branch turns a rollback failure into RollbackFailed; in the other
                // branches an exception from performRollback propagates in place of their
                // InstallException.
                try {
                    performRollback(backup, appFolder, ex)
                } catch (rbError: Exception) {
                    val rollbackError = InstallError.RollbackFailed(rbError)
                    UpdaterLogger.logInstallError(rollbackError)
                    lastInstallError = rollbackError
                    log(Level.SEVERE, "Rollback also failed - manual recovery needed", rbError)
                    UpdaterLogger.logRollbackFailed(rbError)
                    throw InstallException(rollbackError)
                }
                throw InstallException(error)
            }
        } else {
            log(Level.INFO, "No update needed. Current version: ${config.getResolvedProperty("version")}")
        }

        // A config read from the cache is already on disk, so only a freshly downloaded,
        // signature-checked config is written back.
        if (!loadedConfig.fromCache) {
            cacheConfig(loadedConfig.rawContent)
        }

        cleanupUpdateArchive()
        // A full pass means the config works, so any backoff record for it is dropped.
        clearKnownBadConfigState()

        // Setting the environment variable to "1" skips the launch here and also makes
        // tryLaunchInstalledVersion return false.
        if (System.getenv("BELVILIO_NO_LAUNCH") != "1") {
            showStatus("Launching ztune...", 1.0)
            config.launch()
        } else {
            showStatus("Update complete (launch skipped).", 1.0)
        }

        // The window is hidden rather than closed, which leaves the JavaFX application running.
        Platform.runLater { stageRef.hide() }
    }

    /**
     * Performs rollback by deleting the failed installation and restoring the backup.
     * Deletion of the backup is attempted in the finally block, even if rollback fails.
     *
     * @throws Exception if rollback fails
     */
    private fun performRollback(backup: Path, appFolder: Path, originalError: Exception) {
        // The app folder is deleted first so that restored files do not mix with partly installed
        // ones. With no backup present, the folder is left deleted and no completion is logged.
        try {
            deleteRecursively(appFolder)
            if (backup.toFile().exists()) {
                restoreFolder(backup, appFolder)
                UpdaterLogger.logRollbackComplete()
                log(Level.INFO, "Rollback completed successfully")
            }
        } catch (rbError: Exception) {
            UpdaterLogger.logRollbackFailed(rbError)
            log(
                Level.SEVERE,
                "Rollback failed after ${originalError.javaClass.simpleName} - application may be in corrupted state",
                rbError
            )
            throw rbError
        } finally {
            deleteRecursively(backup)
        }
    }

    /**
     * A remote config that downloads but fails verification is thrown at once, with no fallback to
     * the cache; only a failed download falls back. A cached config that fails verification may be
     * deleted by readVerifiedConfiguration.
     */
    private fun loadConfiguration(configUrl: URL): LoadedConfiguration {
        showStatus("Checking for updates...", 0.0)

        val downloadedRemoteConfig = try {
            configUrl.openStream().bufferedReader().use { it.readText() }
        } catch (ex: Exception) {
            log(Level.WARNING, "Failed to download config, trying cached config.", ex)
            null
        }

        if (downloadedRemoteConfig != null) {
            return LoadedConfiguration(
                configuration = readVerifiedConfiguration(
                    rawContent = downloadedRemoteConfig,
                    source = "remote update config",
                    deleteCachedOnFailure = false
                ),
                rawContent = downloadedRemoteConfig,
                fromCache = false
            )
        }

        val cachedFile = getCachedConfigFile()
        if (!Files.exists(cachedFile)) {
            throw IOException("No cached verified update config available.")
        }

        val cachedRawConfig = Files.readString(cachedFile)
        return LoadedConfiguration(
            configuration = readVerifiedConfiguration(
                rawContent = cachedRawConfig,
                source = "cached update config",
                deleteCachedOnFailure = true
            ),
            rawContent = cachedRawConfig,
            fromCache = true
        )
    }

    private fun resolveConfigUrl(): URL {
        // An environment variable can point the launcher at a different config location; otherwise
        // the built-in address is used.
        val override = System.getenv("BELVILIO_CONFIG_URL")
        return URL(
            override
                ?: "https://raw.githubusercontent.com/example-user/Zune_Tune/main/update-config.xml"
        )
    }

    /**
     * Adds a timestamp and, when given, the throwable's simple class name and message. For
     * example, an IOException("x") gives "[<timestamp>] Update failed exceptionClass=IOException
     * message=x".
     */
    private fun log(level: Level, msg: String, throwable: Throwable? = null) {
        val timestamp = LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
        val exceptionClass = throwable?.javaClass?.simpleName
        val exceptionMessage = throwable?.message ?: ""
        val metadataPrefix = if (exceptionClass != null) {
            " exceptionClass=$exceptionClass message=$exceptionMessage"
        } else {
            ""
        }
        if (throwable != null) {
            logger.log(level, "[$timestamp] $msg$metadataPrefix", throwable)
        } else {
            logger.log(level, "[$timestamp] $msg$metadataPrefix")
        }
    }

    /**
     * Resets the bar to zero and also logs the message as SEVERE, so the text the user saw is kept
     * in the log file.
     */
    private fun showError(message: String) {
        Platform.runLater {
            statusLabel.text = message
            progressBar.progress = 0.0
        }
        log(Level.SEVERE, message)
    }

    /**
     * A null progress leaves the bar where it was and changes only the text.
     */
    private fun showStatus(message: String, progress: Double? = null) {
        Platform.runLater {
            statusLabel.text = message
            progress?.let { progressBar.progress = it }
        }
    }



    private fun getCachedConfigFile(): Path = ApplicationPaths.getCachedConfigFile()

    /**
     * Failures are only logged, so a cache write problem never fails an update that has otherwise
     * finished.
     */
    private fun cacheConfig(rawContent: String) {
        runCatching {
            val cacheFile = getCachedConfigFile()
            Files.createDirectories(cacheFile.parent)
            Files.writeString(cacheFile, rawContent)
            log(Level.INFO, "Cached update config to $cacheFile")
        }.onFailure {
            log(Level.WARNING, "Failed to cache update config", it)
        }
    }

    private fun getUpdateArchivePath(): Path = ApplicationPaths.getUpdateArchivePath()

    private fun cleanupUpdateArchive() {
        deleteIfExistsQuietly(getUpdateArchivePath())
    }

    /**
     * The backoff record sits in the cache directory beside the cached config.
     */
    private fun knownBadConfigStatePath(): Path = ApplicationPaths.getCacheDir().resolve("update-backoff.properties")

    /**
     * Returns true only when the hashes match and the failure is younger than the backoff. For
     * example, a failure 11 hours ago skips the update, and one 13 hours ago does not, since the
     * window is 43,200,000 ms.
     */
    private fun shouldSkipUpdateAttempt(rawConfig: String): Boolean {
        val state = loadKnownBadConfigState() ?: return false
        val currentHash = computeConfigHash(rawConfig)
        val hashMatches = state.configHash == currentHash
        val recentFailure = System.currentTimeMillis() - state.failedAtMillis < knownBadConfigBackoffMillis
        return hashMatches && recentFailure
    }

    /**
     * Only checksum mismatches are recorded, so network or permission failures never stop the next
     * run from retrying.
     */
    private fun recordKnownBadConfigIfNeeded(rawConfig: String, error: Throwable) {
        if (!isChecksumMismatchError(error)) {
            return
        }

        runCatching {
            saveKnownBadConfigState(
                FailedUpdateState(
                    configHash = computeConfigHash(rawConfig),
                    failedAtMillis = System.currentTimeMillis(),
                    reason = error.message ?: error.javaClass.name
                )
            )
        }.onFailure {
            log(Level.WARNING, "Failed to persist known-bad update state", it)
        }
    }

    /**
     * Returns null when the file is missing or unreadable, when failedAtMillis is not a number
     * (the return inside the argument list exits the whole method), or when the hash is blank.
     */
    private fun loadKnownBadConfigState(): FailedUpdateState? {
        val stateFile = knownBadConfigStatePath()
        if (!Files.exists(stateFile)) {
            return null
        }

        return try {
            val properties = Properties().apply {
                Files.newInputStream(stateFile).use { load(it) }
            }

            FailedUpdateState(
                configHash = properties.getProperty("configHash").orEmpty(),
                failedAtMillis = properties.getProperty("failedAtMillis").orEmpty().toLongOrNull() ?: return null,
                reason = properties.getProperty("reason").orEmpty()
            ).takeIf { it.configHash.isNotBlank() }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Overwrites any earlier record, so only the most recent failed config is remembered.
     */
    private fun saveKnownBadConfigState(state: FailedUpdateState) {
        val properties = Properties().apply {
            setProperty("configHash", state.configHash)
            setProperty("failedAtMillis", state.failedAtMillis.toString())
            setProperty("reason", state.reason)
        }

        val stateFile = knownBadConfigStatePath()
        Files.createDirectories(stateFile.parent)
        Files.newOutputStream(stateFile).use { properties.store(it, "ZTune update backoff state") }
    }

    private fun clearKnownBadConfigState() {
        deleteIfExistsQuietly(knownBadConfigStatePath())
    }

    /**
     * Produces 64 lowercase hex characters; "%02x" on a Byte keeps two digits even for negative
     * bytes.
     */
    private fun computeConfigHash(rawConfig: String): String {
        return MessageDigest.getInstance("SHA-256")
            .digest(rawConfig.toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { "%02x".format(it) }
    }

    /**
     * Both phrases are searched in the lowercased messages of the whole cause chain, so they may
     * come from different exceptions.
     */
    private fun isChecksumMismatchError(error: Throwable): Boolean {
        val fullMessage = collectMessages(error)
        return fullMessage.contains("checksum") && fullMessage.contains("does not match")
    }

    /**
     * Collects paths, executable, Java version and OS into one multi-line record. Any failure is
     * logged as a warning and never thrown.
     */
    private fun emitStartupDiagnostics() {
        try {
            val resolvedAppDir = ApplicationPaths.getApplicationDataDir()
            val launcherLocation = LauncherUI::class.java.protectionDomain.codeSource.location.toURI().toString()
            val executable = ProcessHandle.current().info().command().orElse("unknown")
            // Falls back to the user's home directory when the environment variable is absent.
            val localAppData = System.getenv("LOCALAPPDATA") ?: System.getProperty("user.home")
            val cacheDir = ApplicationPaths.getCacheDir()
            val updateZip = ApplicationPaths.getUpdateArchivePath()
            val backupDir = ApplicationPaths.getBackupDir()
            val javaVersion = System.getProperty("java.version")
            val os = "${System.getProperty("os.name")} ${System.getProperty("os.version")}"

            val diagnostic = buildString {
                appendLine("Launcher startup diagnostics:")
                appendLine("  launcher.version=${System.getProperty("ztune.app.version", "unknown")}")
                appendLine("  resolved.app.dir=$resolvedAppDir")
                appendLine("  launcher.location=$launcherLocation")
                appendLine("  executable=$executable")
                appendLine("  LOCALAPPDATA=$localAppData")
                appendLine("  cache.dir=$cacheDir")
                appendLine("  update.zip=$updateZip")
                appendLine("  backup.dir=$backupDir")
                appendLine("  java.version=$javaVersion")
                appendLine("  os=$os")
            }

            UpdaterLogger.log("STARTUP", diagnostic)
        } catch (e: Exception) {
            UpdaterLogger.log("STARTUP", "Failed to collect startup diagnostics: ${e.message}", Level.WARNING, e)
        }
    }

    /**
     * Checks that every file listed in the config exists in the downloaded zip under
     * "files/<app.dir>/<relative path>" and, where a size is given, has that size. For example,
     * app.dir "C:\Data\App" with path "${app.dir}/app/composeApp-all.jar" expects the entry
     * "files/C:/Data/App/app/composeApp-all.jar".
     */
    private fun verifyDownloadedArchive(loadedConfig: LoadedConfiguration, archivePath: Path) {
        val rawConfig = loadedConfig.rawContent
        // The config is parsed again here, so external entities and DTDs are not resolved
        val factory = DocumentBuilderFactory.newInstance().apply {
            setFeature("http://xml.org/sax/features/external-general-entities", false)
            setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
            isXIncludeAware = false
            isExpandEntityReferences = false
        }
        val document = factory.newDocumentBuilder()
            .parse(InputSource(StringReader(rawConfig)))

        // Matches every element named "file" at any depth of the config document.
        val fileNodes = document.getElementsByTagName("file")
        if (!Files.exists(archivePath)) {
            throw ArchiveStructureMismatchException("Update archive not found: $archivePath")
        }

        ZipFile(archivePath.toFile()).use { zip ->
            val archiveEntries = listZipEntries(zip)
            val resolvedAppDir = loadedConfig.configuration.getResolvedProperty("app.dir")
                .replace('\\', '/')
                .trimEnd('/')

            for (index in 0 until fileNodes.length) {
                val node = fileNodes.item(index) as Element
                val path = node.getAttribute("path")
                val uri = node.getAttribute("uri")
                val expectedSize = node.getAttribute("size")

                // The precedence is: a path containing the app.dir placeholder, then any other
                // path, then the uri. An element with neither attribute is skipped, not treated as
                // a mismatch.
                val relativePath = when {
                    path.contains("\${app.dir}") -> path.replace("\${app.dir}", "").trimStart('/', '\\')
                    path.isNotBlank() -> path.trimStart('/', '\\')
                    uri.isNotBlank() -> uri.trimStart('/', '\\')
                    else -> null
                }

                if (relativePath == null) {
                    continue
                }

                val entryName = "files/$resolvedAppDir/${relativePath.replace('\\', '/')}"
                val entry = zip.getEntry(entryName) ?: zip.getEntry(entryName.replace('\\', '/'))
                    ?: run {
                        // Lists every actual entry in the message so a layout mismatch between
                        // config and archive can be diagnosed from the log alone.
                        val message = buildString {
                            append("Archive entry not found in update.zip: ")
                            append(entryName)
                            appendLine(". Actual entries:")
                            archiveEntries.forEach { existing ->
                                append("  - ")
                                appendLine(existing)
                            }
                        }.trimEnd()

                        throw ArchiveStructureMismatchException(message)
                    }

                // A size attribute that does not parse as a Long is ignored, so only numeric sizes
                // are enforced.
                if (expectedSize.isNotBlank()) {
                    val expected = expectedSize.toLongOrNull()
                    if (expected != null && expected != entry.size) {
                        // Thrown as a plain IllegalStateException, which runUpdate maps to
                        // PackageCorrupted rather than PackageStructureMismatch.
                        throw IllegalStateException(
                            "Entry size mismatch for $entryName expected=$expected actual=${entry.size}"
                        )
                    }
                }
            }
        }
    }

    /**
     * Separators are normalised to forward slashes only for the error message; lookups use
     * zip.getEntry directly.
     */
    private fun listZipEntries(zip: ZipFile): List<String> {
        val entries = mutableListOf<String>()
        val enum = zip.entries()
        while (enum.hasMoreElements()) {
            val entry = enum.nextElement()
            entries += entry.name.replace('\\', '/')
        }
        return entries
    }

    /**
     * Missing files are fine, and delete failures are logged, so cleanup never interrupts the
     * flow.
     */
    private fun deleteIfExistsQuietly(path: Path) {
        runCatching { Files.deleteIfExists(path) }.onFailure {
            log(Level.WARNING, "Failed to delete stale file: $path", it)
        }
    }

    /**
     * Tries the given config first and then the cached one; any stops at the first launch that
     * does not throw. Returns false when neither config is available, when every launch fails, or
     * when launching is disabled.
     */
    private fun tryLaunchInstalledVersion(preferredConfig: Configuration?): Boolean {
        if (System.getenv("BELVILIO_NO_LAUNCH") == "1") {
            return false
        }

        val candidates = mutableListOf<Configuration>()

        preferredConfig?.let(candidates::add)

        loadCachedConfigurationOrNull()
            ?.takeIf { cached -> candidates.none { it === cached } }
            ?.let(candidates::add)

        return candidates.any { candidate ->
            runCatching {
                candidate.launch()
            }.onFailure {
                log(Level.WARNING, "Failed to launch installed version after update error.", it)
            }.isSuccess
        }
    }

    /**
     * The early return inside the inline runCatching block exits this method with null when no
     * cache file exists. Read or verification errors are logged and also give null.
     */
    private fun loadCachedConfigurationOrNull(): Configuration? {
        return runCatching {
            val cachedFile = getCachedConfigFile()
            if (!Files.exists(cachedFile)) {
                return null
            }

            readVerifiedConfiguration(
                rawContent = Files.readString(cachedFile),
                source = "cached launch config",
                deleteCachedOnFailure = true
            )
        }.onFailure {
            log(Level.WARNING, "Failed to load cached configuration.", it)
        }.getOrNull()
    }

    /**
     * Passes app.dir as a dynamic property so ${app.dir} in the config resolves to the local data
     * directory, and checks the signature against the bundled key. The cache is deleted only when
     * asked to and only for a signature failure or an error whose message looks like a parse or
     * property problem.
     */
    private fun readVerifiedConfiguration(
        rawContent: String,
        source: String,
        deleteCachedOnFailure: Boolean
    ): Configuration {
        val dynamicProperties = mapOf(
            "app.dir" to ApplicationPaths.getApplicationDataDir().toString()
        )
        // The key is loaded outside the try, so a missing certificate resource propagates without
        // deleting any cached config.
        val publicKey = loadUpdatePublicKey()

        return try {
            Configuration.read(StringReader(rawContent), publicKey, dynamicProperties)
        } catch (securityError: SecurityException) {
            // An unsigned configuration is untrusted too and is rejected like a bad signature.
            if (deleteCachedOnFailure) {
                deleteIfExistsQuietly(getCachedConfigFile())
            }
            log(Level.SEVERE, "Rejected untrusted $source.", securityError)
            throw securityError
        } catch (xmlError: Exception) {
            val xmlErrorMessage = xmlError.message?.lowercase() ?: ""
            
            // Check if this is a config parse/structure error
            if (xmlErrorMessage.contains("xml") ||
                xmlErrorMessage.contains("parse") ||
                xmlErrorMessage.contains("property") ||
                xmlErrorMessage.contains("resolve") ||
                xmlErrorMessage.contains("placeholder")) {
                if (deleteCachedOnFailure) {
                    log(Level.WARNING, "Invalid $source detected, deleting cache due to: ${xmlError.message}")
                    deleteIfExistsQuietly(getCachedConfigFile())
                }
            }
            throw xmlError
        }
    }

    /**
     * The public key is taken from an X.509 certificate in the launcher's resources; a missing
     * resource is reported as a SecurityException.
     */
    private fun loadUpdatePublicKey(): PublicKey {
        val resource = LauncherUI::class.java.getResourceAsStream("/update4j-public.pem")
            ?: throw SecurityException("Missing update verification certificate resource")

        resource.use { input ->
            val certificate = CertificateFactory.getInstance("X.509").generateCertificate(input)
            return certificate.publicKey
        }
    }

    /**
     * Maps the lowercased cause chain to a fixed message and hint, and the first matching branch
     * wins. For example, "checksum ... does not match" appearing next to "zip" picks the checksum
     * branch, because it comes before the broad zip/archive branch.
     */
    private fun buildUserSafeUpdateError(error: Throwable): UserSafeError {
        val fullMessage = collectMessages(error)

        return when {
            hasCause<AccessDeniedException>(error) || fullMessage.contains("access denied") || fullMessage.contains("permission denied") ->
                UserSafeError("Update failed: permission was denied while installing the update.", "Close ztune and run the updater as Administrator.")
            hasFileLockCause(error) || fullMessage.contains("being used by another process") || fullMessage.contains("file in use") || fullMessage.contains("used by another process") ->
                UserSafeError("Update failed: application files are currently in use.", "Close ztune, disable antivirus or file scanning temporarily, and try again.")
            isCertificateError(error, fullMessage) ->
                UserSafeError("Update failed: the secure connection to the update server could not be verified.", "Check the computer date/time, antivirus, VPN, proxy, or network certificate settings.")
            fullMessage.contains("size of file") && fullMessage.contains("does not match size") ->
                UserSafeError("Update failed: the downloaded update size does not match the expected package.", "Retry the update. If the problem continues, reinstall the latest version.")
            fullMessage.contains("checksum") && fullMessage.contains("does not match") ->
                UserSafeError("Update failed: the downloaded update could not be verified.", "Retry the update. If the problem continues, reinstall the latest version.")
            fullMessage.contains("signature") && (fullMessage.contains("invalid") || fullMessage.contains("fail")) ->
                UserSafeError("Update failed: the update package signature could not be verified.", "Retry the update or reinstall the latest version.")
            fullMessage.contains("unknown host") || fullMessage.contains("connect timed out") || fullMessage.contains("connection timed out") ||
                fullMessage.contains("connection reset") || fullMessage.contains("unable to tunnel through proxy") || fullMessage.contains("no route to host") ->
                UserSafeError("Update failed: the update server could not be reached.", "Check the internet connection, VPN, proxy, or firewall settings and try again.")
            fullMessage.contains("update archive was not created") || fullMessage.contains("archive structure mismatch") ||
                fullMessage.contains("archive entry not found") || fullMessage.contains("zip") || fullMessage.contains("archive") ||
                fullMessage.contains("corrupt") || fullMessage.contains("unexpected end") ->
                UserSafeError("Update failed: the downloaded update package layout does not match what the installer expects.", "Rebuild and republish the release so the config and archive layout stay in sync.")
            fullMessage.contains("configuration") && (fullMessage.contains("invalid") || fullMessage.contains("parse") || fullMessage.contains("xml")) ||
                fullMessage.contains("property") && fullMessage.contains("resolve") || fullMessage.contains("placeholder") ->
                UserSafeError("Update failed: the update configuration is invalid or corrupted.", "Delete the cached configuration and retry the update (if problem persists, reinstall).")
            fullMessage.contains("download") && fullMessage.contains("failed") ->
                UserSafeError("Update failed: the update package could not be downloaded completely.", "Check the network connection and try again.")
            else ->
                UserSafeError(
                    message = "Update failed: the update package could not be installed.",
                    suggestion = "Close ztune, check antivirus or VPN settings, and try again."
                )
        }
    }

    /**
     * reified lets `is T` test the real type at runtime while walking the cause chain from the
     * error downwards.
     */
    private inline fun <reified T : Throwable> hasCause(error: Throwable): Boolean {
        var current: Throwable? = error
        while (current != null) {
            if (current is T) {
                return true
            }
            current = current.cause
        }
        return false
    }

    /**
     * Looks at the reason field, not the message. The reason set by ensureApplicationNotRunning
     * contains "file is in use", so that failure counts as a lock.
     */
    private fun hasFileLockCause(error: Throwable): Boolean {
        var current: Throwable? = error
        while (current != null) {
            if (current is FileSystemException) {
                val reason = current.reason.orEmpty().lowercase()
                if (reason.contains("being used by another process") || reason.contains("file is in use")) {
                    return true
                }
            }
            current = current.cause
        }
        return false
    }

    /**
     * A true result keeps runLauncherFlow from launching the installed version after a failure.
     */
    private fun isLocalInstallConflict(error: Throwable): Boolean {
        return hasCause<AccessDeniedException>(error) || hasFileLockCause(error)
    }

    /**
     * Any of these markers, such as "pkix" or "certificate" anywhere in the chain, classifies the
     * failure as a TLS or certificate problem.
     */
    private fun isCertificateError(error: Throwable, fullMessage: String): Boolean {
        return hasCause<CertPathValidatorException>(error) ||
            fullMessage.contains("pkix") ||
            fullMessage.contains("certificate") ||
            fullMessage.contains("sslhandshake") ||
            fullMessage.contains("unable to find valid certification path")
    }

    /**
     * Lowercases the non-blank messages from the error down its causes and joins them with " | ".
     * For example, "Checksum X" caused by "does Not Match" gives "checksum x | does not match".
     */
    private fun collectMessages(error: Throwable): String {
        return buildList {
            var current: Throwable? = error
            while (current != null) {
                current.message?.takeIf { it.isNotBlank() }?.let { add(it.lowercase()) }
                current = current.cause
            }
        }.joinToString(" | ")
    }

    /**
     * Scans every visible process except this one for the jar's file name or absolute path in its
     * command and arguments, ignoring case. Processes whose details the OS hides give empty
     * strings and never match.
     */
    @Throws(FileSystemException::class)
    private fun ensureApplicationNotRunning(appJar: Path) {
        val currentPid = ProcessHandle.current().pid()
        val appJarName = appJar.fileName.toString()
        val appJarPath = appJar.toAbsolutePath().normalize().toString()

        val isRunning = ProcessHandle.allProcesses().anyMatch { process ->
            if (process.pid() == currentPid) {
                return@anyMatch false
            }

            val command = process.info().command().orElse("")
            val arguments = process.info().arguments().orElse(emptyArray()).joinToString(" ")
            val combined = "$command $arguments"

            combined.contains(appJarName, ignoreCase = true) || combined.contains(appJarPath, ignoreCase = true)
        }

        if (isRunning) {
            throw FileSystemException(appJar.toString(), null, "file is in use by another ztune process. Close ztune and try again.")
        }
    }

    /**
     * Proves the folder is writable by writing a probe file and always deleting it. An IOException
     * becomes AccessDeniedException so that runLauncherFlow treats it as a local permission
     * conflict.
     */
    private fun ensureInstallFolderWritable(appFolder: Path) {
        Files.createDirectories(appFolder)

        val probePath = appFolder.resolve(".update-write-test")
        try {
            Files.writeString(probePath, "ok")
        } catch (ex: IOException) {
            throw AccessDeniedException(appFolder.toString(), null, ex.message)
        } finally {
            deleteIfExistsQuietly(probePath)
        }
    }

    /**
     * Deletes the destination, then copies the tree. Files.walk yields a directory before its
     * contents, so each target directory exists before its files are copied.
     */
    private fun backupFolder(src: Path, dst: Path) {
        deleteRecursively(dst) // Clean old backup
        Files.createDirectories(dst)
        Files.walk(src).use { stream ->
            stream.forEach { path ->
                val relative = src.relativize(path)
                val target = dst.resolve(relative)
                if (Files.isDirectory(path))
                    Files.createDirectories(target)
                else
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING)
            }
        }
    }

    private fun restoreFolder(src: Path, dst: Path) {
        // Reuses the copy, so the destination is wiped first; performRollback has already deleted
        // it by this point.
        backupFolder(src, dst) // same logic; reversed roles
    }

    /**
     * Reverse order places children before their parents, so each directory is empty when its turn
     * comes. A path that cannot be deleted is logged and the walk goes on.
     */
    private fun deleteRecursively(path: Path) {
        if (!Files.exists(path)) return
        Files.walk(path).use { stream ->
            stream.sorted(Comparator.reverseOrder()).forEach { p ->
                runCatching { Files.deleteIfExists(p) }.onFailure {
                    log(Level.WARNING, "Failed to delete path during cleanup: $p", it)
                }
            }
        }
    }

    /**
     * The raw text is kept because it is hashed for backoff, parsed again for archive checks, and
     * written to the cache; fromCache stops the cache from being rewritten with itself.
     */
    private data class LoadedConfiguration(
        val configuration: Configuration,
        val rawContent: String,
        val fromCache: Boolean
    )

    /**
     * Stored as the three properties that load and save read and write.
     */
    private data class FailedUpdateState(
        val configHash: String,
        val failedAtMillis: Long,
        val reason: String
    )

    /**
     * message is always shown; suggestion is appended only when present.
     */
    private data class UserSafeError(
        val message: String,
        val suggestion: String? = null
    )

    /**
     * Raised for a missing archive or entry and mapped to PackageStructureMismatch instead of
     * PackageCorrupted.
     */
    private class ArchiveStructureMismatchException(message: String) : IllegalStateException(message)

    // Custom exception to wrap InstallError for catching downstream
    private class InstallException(val installError: InstallError) : Exception(installError.getMessage())

    /**
     * Twelve hours in milliseconds: 12 × 60 × 60 × 1000 = 43,200,000.
     */
    private val knownBadConfigBackoffMillis = 12 * 60 * 60 * 1000L
}
