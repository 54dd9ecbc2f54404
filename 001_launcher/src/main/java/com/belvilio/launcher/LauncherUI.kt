/*
 * Runs a JavaFX updater window that, on a background thread, loads a signed update configuration,
 * falling back to a cached copy. It then decides whether the installed payload jar needs an
 * update. If so, it downloads the archive through update4j, runs pre-install checks, and stages
 * and commits the payload before launching it. start builds the UI and calls setupLogging, which
 * takes a file lock, recovers any interrupted install and sets up logging before runLauncherFlow
 * starts; all UI changes from the worker go through Platform.runLater. On failure the flow logs
 * the error, may record the config's SHA-256 hash in a backoff file, and then either launches the
 * installed version or shows a dialog or a message built from the exception chain.
 */
package com.belvilio.launcher

import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.net.URL
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.file.AccessDeniedException
import java.nio.file.FileSystemException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.security.PublicKey
import java.security.cert.CertPathValidatorException
import java.security.cert.CertificateFactory
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Properties
import java.util.logging.FileHandler
import java.util.logging.Level
import java.util.logging.Logger
import java.util.logging.SimpleFormatter

import javafx.application.Application
import javafx.application.Platform
import javafx.geometry.Pos
import javafx.scene.Scene
import javafx.scene.control.Label
import javafx.scene.control.ProgressBar
import javafx.scene.layout.VBox
import javafx.stage.Stage

import org.update4j.Configuration
import org.update4j.FileMetadata
import org.update4j.UpdateOptions
import org.update4j.service.UpdateHandler

/**
 * Instance state (UI controls, the updater file lock, the last structured install error) is shared
 * between the FX thread and the worker threads started from start and from the retry callback.
 */
class LauncherUI : Application() {
    /**
     * This one policy instance handles every remote read, directory claim, payload version check
     * and launch below, and it parses the config with the bundled key.
     */
    private val policy = ChannelPolicy("PRODUCTION")
    /**
     * setupLogging attaches a file handler to this logger, and log() writes through it.
     */
    private val logger = Logger.getLogger("BelviLioUpdater")
    // 12 hours in milliseconds
    private val knownBadConfigBackoffMillis = 12 * 60 * 60 * 1000L

    /**
     * Result of loadConfiguration: the verified configuration plus the exact text it came from.
     * That text is hashed for the backoff state and passed to the install commit. fromCache is
     * true only when the remote fetch failed and the cached file was used.
     */
    private data class LoadedConfiguration(
        val configuration: Configuration,
        val rawContent: String,
        val fromCache: Boolean
    )

    /**
     * runLauncherFlow joins message and a non-null suggestion with a single space for the status
     * label.
     */
    private data class UserSafeError(
        val message: String,
        val suggestion: String? = null
    )

    /**
     * In-memory form of update-backoff.properties: the hex SHA-256 of the config text that failed,
     * the wall-clock failure time in milliseconds, and the error message or exception class name.
     */
    private data class FailedUpdateState(
        val configHash: String,
        val failedAtMillis: Long,
        val reason: String
    )

    private lateinit var statusLabel: Label
    private lateinit var progressBar: ProgressBar
    private lateinit var logFile: Path
    /**
     * Set once setupLogging gets the lock; a second updater using the same cache directory gets
     * null from tryLock and aborts.
     */
    private var updaterLock: FileLock? = null
    private lateinit var stageRef: Stage
    /**
     * Set only when a pre-install check fails. runLauncherFlow clears it at the start of each
     * attempt and uses it to choose InstallErrorDialog over the plain status message.
     */
    private var lastInstallError: InstallError? = null

    /**
     * Runs on the FX application thread and calls setupLogging synchronously, so a held lock or a
     * logging setup failure throws from start before any update work begins.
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
        
        val scene = Scene(root, 400.0, 150.0)
        primaryStage.scene = scene
        primaryStage.title = "ZTune Updater"
        primaryStage.isResizable = false
        primaryStage.show()

        setupLogging()

        // The update flow blocks on network and file I/O, so it runs off the FX thread.
        Thread { runLauncherFlow() }.start()
    }

    /**
     * Order matters: the lock is taken before claimDirectory and InstallTransaction.recover, so a
     * process that fails to get it touches neither the application directory nor the log file.
     */
    private fun setupLogging() {
        ApplicationPaths.ensureApplicationDataDirExists()
        val lockPath = ApplicationPaths.cacheDir.resolve(".update-lock")
        val lockFile = FileChannel.open(
            lockPath,
            StandardOpenOption.CREATE,
            StandardOpenOption.WRITE
        )
        // tryLock returns null instead of blocking when another process holds the lock, and that
        // null becomes an exception here.
        val acquired = lockFile.tryLock()
            ?: throw IllegalStateException("Another updater is running for this channel")
        // The channel is not closed in this class, so the lock stays held for the life of the
        // process.
        updaterLock = acquired
        policy.claimDirectory(ApplicationPaths.applicationDataDir)
        // Recovery runs before any download, so an interrupted commit is resolved before the
        // installed jar is inspected.
        InstallTransaction(ApplicationPaths.applicationDataDir).recover()
        
        // Cleanup old log files at startup (fail-safe: skip if error occurs)
        try {
            ApplicationPaths.cleanupOldLogs(30L)
        } catch (e: Exception) {
            // Fail-safe: cleanup errors don't abort startup
            System.err.println("Warning: cleanup error: ${e.message}")
        }
        
        logFile = ApplicationPaths.updateLogPath
        
        Files.createDirectories(logFile.parent)
        // Append mode keeps entries from earlier runs in the same log file.
        val fileHandler = FileHandler(logFile.toString(), true)
        fileHandler.formatter = SimpleFormatter()
        logger.addHandler(fileHandler)
        // Records go only to the file handler, not to parent handlers.
        logger.useParentHandlers = false
        
        // Initialize UpdaterLogger for structured install logging
        UpdaterLogger.init(ApplicationPaths.applicationDataDir)
        
        // Emit startup diagnostics for debugging
        try {
            emitStartupDiagnostics()
        } catch (e: Exception) {
            log(Level.WARNING, "Failed to emit startup diagnostics", e)
        }
    }

    /**
     * Entry point both for the first worker thread and for the dialog's Retry button, so it resets
     * lastInstallError and rebuilds everything from a fresh config load. Any exception from
     * loading or updating reaches the catch block, which chooses between a fallback launch, the
     * install dialog and a plain status message.
     */
    private fun runLauncherFlow() {
        // Declared outside the try so the catch block records backoff state only when a config was
        // actually loaded.
        var loadedConfig: LoadedConfiguration? = null
        lastInstallError = null
        try {
            loadedConfig = loadConfiguration(resolveConfigUrl())
            // If this exact config text failed with a checksum mismatch within 12 hours, the
            // installed version is launched instead. If that launch fails or is disabled, the flow
            // falls through and tries the update anyway.
            if (shouldSkipUpdateAttempt(loadedConfig.rawContent)) {
                UpdaterLogger.log("UPDATE", "Skipping update retry for known-bad config because the same config failed recently.")
                if (tryLaunchInstalledVersion()) {
                    showStatus("Launching installed version...", 1.0)
                    Platform.runLater { stageRef.hide() }
                    return
                }
            }
            runUpdate(loadedConfig)
        } catch (error: Exception) {
            log(Level.SEVERE, "Update failed", error)
            // Removes any partial archive so the next attempt downloads from scratch.
            cleanupUpdateArchive()
            loadedConfig?.let { recordKnownBadConfigIfNeeded(it.rawContent, error) }
            // Access-denied and file-lock failures skip the fallback launch, so the user sees the
            // error. tryLaunchInstalledVersion also returns false when BELVILIO_NO_LAUNCH is 1.
            if (!isLocalInstallConflict(error) && tryLaunchInstalledVersion()) {
                showStatus("Update unavailable. Launching current installed version...", 0.0)
                Platform.runLater { stageRef.hide() }
                return
            }
            
            // Show user-friendly error dialog
            if (lastInstallError != null) {
                // The dialog is built on the FX thread. Retry starts a new worker thread running
                // this method, and Dismiss only hides the window.
                Platform.runLater {
                    val dialog = InstallErrorDialog(
                        installError = lastInstallError!!,
                        logFilePath = UpdaterLogger.getLogFilePath(),
                        onRetry = { Thread { runLauncherFlow() }.start() },
                        onDismiss = { stageRef.hide() }
                    )
                    dialog.show()
                }
            } else {
                // Without a structured install error, the exception chain is mapped to a fixed
                // message by lowercase text matching.
                val safeError = buildUserSafeUpdateError(error)
                val message = listOfNotNull(safeError.message, safeError.suggestion).joinToString(" ")
                showError(message)
            }
        }
    }

    /**
     * Runs one update attempt against a verified configuration. It checks the installed jar and
     * downloads the archive when update4j reports changes, then validates it with
     * UpdaterDiagnostics and stages and commits the payload. It finally clears the archive and
     * backoff state and launches. Every failure propagates to runLauncherFlow.
     */
    private fun runUpdate(loadedConfig: LoadedConfiguration) {
        val config = loadedConfig.configuration
        val updateZip = getUpdateArchivePath()
        // A leftover archive from an earlier run is removed first, so the existence check after
        // the download only sees a file written by this attempt.
        deleteIfExistsQuietly(updateZip)

        showStatus("Checking for updates...", 0.0)
        // app.dir comes from the configuration and the payload path app/composeApp-all.jar is
        // derived from it. launchInstalledPayload uses the same relative path under the
        // application data directory.
        val appDir = Paths.get(config.getResolvedProperty("app.dir"))
        val appFolder = appDir.resolve("app")
        val appJar = appFolder.resolve("composeApp-all.jar")
        Files.createDirectories(appFolder)
        // Computed once; the download and install blocks below both depend on it.
        val needsUpdate = config.requiresUpdate()
        // A null from payloadVersion (no installed version found) yields false, and the normal
        // update check continues. An installed file that no longer matches the configuration is
        // repaired by the update below instead of being launched.
        val repairCurrentPayload = policy.payloadVersion(appJar)?.let { installedVersion ->
            !policy.accepts(
                channel = config.getResolvedProperty("channel") ?: "PRODUCTION",
                imageVersion = installedVersion,
                selectedVersion = config.getResolvedProperty("version")
            )
        } ?: false
        // When the installed payload fails the policy check but update4j reports no needed update,
        // the installed payload is launched and the window hidden without any download.
        if (repairCurrentPayload && !needsUpdate) {
            launchInstalledPayload()
            Platform.runLater { stageRef.hide() }
            return
        }

        // The handler below captures this and only ever increases it, so each quarter milestone is
        // logged at most once per attempt.
        var lastLoggedDownloadMilestone = 0
        val handler = object : UpdateHandler {
            // Every file stream comes from policy.open rather than from update4j's own connection,
            // so the policy controls how each file URI is fetched.
            override fun openDownloadStream(file: FileMetadata): InputStream {
                return policy.open(file.uri)
            }
            // Called from update4j's thread, so the progress bar update is posted to the FX
            // thread.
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
                // Log milestones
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
            // Both checks run before any bytes are downloaded. They throw FileSystemException and
            // AccessDeniedException, which isLocalInstallConflict recognizes, so no fallback
            // launch follows.
            ensureApplicationNotRunning(appJar)
            ensureInstallFolderWritable(appFolder)
            showStatus("Downloading update...", 0.0)
            UpdaterLogger.log("UPDATE", "Starting download to archive: $updateZip")
            // The options write downloaded files into updateZip instead of the app folder and
            // carry the bundled public key for verification.
            val options = try {
                UpdateOptions.archive(updateZip)
                    .publicKey(loadUpdatePublicKey())
                    .updateHandler(handler)
            } catch (e: Exception) {
                UpdaterLogger.log("UPDATE", "Update options creation threw exception: ${e::class.java.name}: ${e.message}", Level.SEVERE, e)
                throw e
            }
            // Failure can come as a thrown exception or as a result carrying one. Both are logged
            // and rethrown, so runLauncherFlow handles them the same way.
            val result = try {
                UpdateBridge.updateWithArchive(config, options)
            } catch (e: Exception) {
                UpdaterLogger.log("UPDATE", "config.update() threw exception: ${e::class.java.name}: ${e.message}", Level.SEVERE, e)
                throw e
            }
            UpdaterLogger.log("UPDATE", "config.update() completed. Result exception: ${result.exception?.javaClass?.name ?: "none"}")
            result.exception?.let {
                UpdaterLogger.log("UPDATE", "Update result contained exception: ${it::class.java.name}: ${it.message}", Level.SEVERE, it)
                throw it
            }
            // A result with no exception and no archive still counts as failure. Its message
            // matches the archive branch in buildUserSafeUpdateError.
            if (!Files.exists(updateZip)) {
                val msg = "Update archive was not created: $updateZip"
                UpdaterLogger.log("UPDATE", msg, Level.SEVERE)
                throw IllegalStateException(msg)
            }
        }

        if (needsUpdate) {
            // Pre-install diagnostics
            showStatus("Running diagnostics...", 0.0)
            // Checks run in a fixed order and the first failure wins: running app, missing
            // package, bad hash, unwritable folder, locked files, then low temp space. Each one
            // sets lastInstallError before throwing, which makes runLauncherFlow show
            // InstallErrorDialog.
            val diagnostic = UpdaterDiagnostics.run(updateZip.toString(), appFolder.toString())
            UpdaterLogger.logDiagnostic(diagnostic)
            
            if (diagnostic.isAppRunning) {
                val error = InstallError.AppStillRunning()
                UpdaterLogger.logInstallError(error)
                lastInstallError = error
                throw InstallException(error)
            }
            if (!diagnostic.packageExists) {
                val error = InstallError.PackageNotFound(updateZip.toString())
                UpdaterLogger.logInstallError(error)
                lastInstallError = error
                throw InstallException(error)
            }
            if (!diagnostic.packageHashValid) {
                // The size is formatted with two decimals in the default locale, e.g. 12.3456
                // becomes 12.35 in an English locale.
                val error = InstallError.PackageCorrupted("size: ${"%.2f".format(diagnostic.packageSizeMb)}MB")
                UpdaterLogger.logInstallError(error)
                lastInstallError = error
                throw InstallException(error)
            }
            if (!diagnostic.installDirWritable) {
                val error = InstallError.NoAdminRights(appFolder.toString())
                UpdaterLogger.logInstallError(error)
                lastInstallError = error
                throw InstallException(error)
            }
            if (diagnostic.lockedFiles.isNotEmpty()) {
                val error = InstallError.FileLocked(diagnostic.lockedFiles)
                UpdaterLogger.logInstallError(error)
                lastInstallError = error
                throw InstallException(error)
            }
            // The test is strictly less than 200: 199 MB free fails and 200 MB passes.
            if (diagnostic.tempDirFreeSpaceMb < 200) {
                val error = InstallError.DiskFull(diagnostic.tempDirFreeSpaceMb)
                UpdaterLogger.logInstallError(error)
                lastInstallError = error
                throw InstallException(error)
            }
            
            log(Level.INFO, "All pre-checks passed. Proceeding with installation...")

            showStatus("Installing update...", 0.0)
            // The verified payload is staged as payload.pending.jar in appDir. The finally block
            // deletes it whether staging and commit succeed or throw.
            val staged = appDir.resolve("payload.pending.jar")
            try {
                ArchivePayload.stage(
                    policy = policy,
                    configuration = config,
                    archive = updateZip,
                    destination = staged,
                    publicKey = loadUpdatePublicKey()
                )
                // The raw config text is committed with the staged jar. logSuccess runs only after
                // commit returns.
                InstallTransaction(appDir).commit(staged, loadedConfig.rawContent)
                UpdaterLogger.logSuccess()
            } finally { Files.deleteIfExists(staged) }
        } else {
            policy.payloadVersion(appJar, config.getResolvedProperty("version"))
            log(Level.INFO, "No update needed. Current version: ${config.getResolvedProperty("version")}")
        }
        // Reached on both the update and the no-update path. A successful run removes the archive
        // and any backoff record, so a later checksum failure starts a fresh 12-hour window.
        cleanupUpdateArchive()
        clearKnownBadConfigState()

        // With BELVILIO_NO_LAUNCH=1 the update still installs but nothing is started.
        if (System.getenv("BELVILIO_NO_LAUNCH") != "1") {
            showStatus("Launching ZTune...", 1.0)
            launchInstalledPayload()
        } else {
            showStatus("Update complete (launch skipped).", 1.0)
        }
        
        // The window is hidden; the JavaFX application is not exited here.
        Platform.runLater {
            stageRef.hide()
        }
    }

    /**
     * Prefers the remote config and uses the cached file only when the fetch or size check fails.
     * Remote text that downloads but fails verification is rethrown, not replaced by the cache.
     */
    private fun loadConfiguration(configUrl: URL): LoadedConfiguration {
        showStatus("Checking for updates...", 0.0)
        val rawContent = try {
            val uri = configUrl.toURI()
            // Reads one byte past the 1 MiB limit so oversize content is caught without reading
            // the whole body. A 1,048,577-byte body fails the require, and the catch turns that
            // into a cache fallback.
            policy.open(uri, true).use { input ->
                val bytes = input.readNBytes(1_048_576 + 1)
                require(bytes.size <= 1_048_576) { "Update XML too large" }
                String(bytes, Charsets.UTF_8)
            }
        } catch (error: Exception) {
            log(Level.WARNING, "Failed to download config, trying cached config.", error)
            null
        }
        if (rawContent != null) {
            val configuration = readVerifiedConfiguration(rawContent, "remote update config")
            return LoadedConfiguration(configuration, rawContent, fromCache = false)
        }

        // A missing cache file after a failed fetch ends the attempt with an IOException.
        val cached = getCachedConfigFile()
        if (!Files.exists(cached)) {
            throw IOException("No cached verified update config available.")
        }

        val cachedRawContent = Files.readString(cached)
        val cachedConfiguration = readVerifiedConfiguration(cachedRawContent, "cached update config")
        return LoadedConfiguration(
            configuration = cachedConfiguration,
            rawContent = cachedRawContent,
            fromCache = true
        )
    }

    /**
     * validateSource runs on the URI before it becomes a URL. A rejected source throws inside
     * runLauncherFlow's try before any config download.
     */
    private fun resolveConfigUrl(): URL {
        // The environment variable overrides the channel's config URL
        val configUrl = System.getenv("BELVILIO_CONFIG_URL") ?: policy.configUrl
        // An override from BELVILIO_CONFIG_URL still goes through validateSource.
        return URI(configUrl).also(policy::validateSource).toURL()
    }

    /**
     * Prefixes an ISO local timestamp and, when a throwable is given, appends its simple class
     * name and message before passing it to the logger.
     */
    private fun log(level: Level, msg: String, throwable: Throwable? = null) {
        val timestamp = LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
        val detail = throwable?.let { " exceptionClass=${it::class.java.simpleName} message=${it.message.orEmpty()}" }.orEmpty()
        if (throwable != null) logger.log(level, "[$timestamp] $msg$detail", throwable) else logger.log(level, "[$timestamp] $msg$detail")
    }

    /**
     * The label change is posted to the FX thread, while the SEVERE log entry is written at once
     * on the calling thread.
     */
    private fun showError(message: String) {
        Platform.runLater {
            statusLabel.text = message
            progressBar.progress = 0.0
            // Don't close automatically, user should see error
        }
        log(Level.SEVERE, message)
    }

    /**
     * A null progress leaves the bar as it is.
     */
    private fun showStatus(message: String, progress: Double? = null) {
        Platform.runLater {
            statusLabel.text = message
            if (progress != null) {
                progressBar.progress = progress
            }
        }
    }

    private fun getCachedConfigFile(): Path = ApplicationPaths.cachedConfigFile

    private fun getUpdateArchivePath(): Path = ApplicationPaths.updateArchivePath

    private fun cleanupUpdateArchive() {
        deleteIfExistsQuietly(getUpdateArchivePath())
    }

    private fun knownBadConfigStatePath(): Path = ApplicationPaths.cacheDir.resolve("update-backoff.properties")

    /**
     * Returns true only when the stored hash equals the SHA-256 of the current config text and
     * under 12 hours have passed. Example: a failure recorded 3 hours ago for the same text
     * returns true. After 13 hours, or after any change to the text, it returns false.
     */
    private fun shouldSkipUpdateAttempt(rawContent: String): Boolean {
        val state = loadKnownBadConfigState() ?: return false
        val currentHash = computeConfigHash(rawContent)
        return state.configHash == currentHash &&
            System.currentTimeMillis() - state.failedAtMillis < knownBadConfigBackoffMillis
    }

    /**
     * Only checksum mismatches are recorded; other errors leave no backoff state. Saving is best
     * effort, and a write error is only logged.
     */
    private fun recordKnownBadConfigIfNeeded(rawContent: String, error: Throwable) {
        if (!isChecksumMismatchError(error)) {
            return
        }
        runCatching {
            saveKnownBadConfigState(
                FailedUpdateState(
                    configHash = computeConfigHash(rawContent),
                    failedAtMillis = System.currentTimeMillis(),
                    reason = error.message ?: error::class.java.name
                )
            )
        }.onFailure { failure ->
            log(Level.WARNING, "Failed to persist known-bad update state", failure)
        }
    }

    /**
     * A missing or unreadable file, an unparsable timestamp or a blank hash each yield null, which
     * means no backoff.
     */
    private fun loadKnownBadConfigState(): FailedUpdateState? {
        val statePath = knownBadConfigStatePath()
        if (!Files.exists(statePath)) {
            return null
        }
        return try {
            val properties = Properties()
            Files.newInputStream(statePath).use(properties::load)
            val configHash = properties.getProperty("configHash").orEmpty()
            val failedAtMillis = properties.getProperty("failedAtMillis").orEmpty().toLongOrNull() ?: return null
            val reason = properties.getProperty("reason").orEmpty()
            FailedUpdateState(
                configHash = configHash,
                failedAtMillis = failedAtMillis,
                reason = reason
            ).takeIf { it.configHash.isNotBlank() }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Overwrites any earlier state, so only the most recent failure is kept.
     */
    private fun saveKnownBadConfigState(state: FailedUpdateState) {
        val properties = Properties().apply {
            setProperty("configHash", state.configHash)
            setProperty("failedAtMillis", state.failedAtMillis.toString())
            setProperty("reason", state.reason)
        }
        val statePath = knownBadConfigStatePath()
        Files.createDirectories(statePath.parent)
        Files.newOutputStream(statePath).use { output ->
            properties.store(output, "ZTune update backoff state")
        }
    }

    private fun clearKnownBadConfigState() {
        deleteIfExistsQuietly(knownBadConfigStatePath())
    }

    /**
     * Hex-encodes the SHA-256 of the UTF-8 text as two lowercase digits per byte, giving 64
     * characters. Any change, even whitespace, gives a different hash.
     */
    private fun computeConfigHash(rawContent: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val hashBytes = digest.digest(rawContent.toByteArray(Charsets.UTF_8))
        return hashBytes.joinToString("") { byte -> "%02x".format(byte) }
    }

    /**
     * The two phrases may come from different exceptions in the chain, because collectMessages
     * joins all messages into one string.
     */
    private fun isChecksumMismatchError(error: Throwable): Boolean {
        val messages = collectMessages(error)
        return "checksum" in messages && "does not match" in messages
    }

    /**
     * Runs after UpdaterLogger.init, so the resolved paths and runtime details land in the same
     * log as the install entries that follow.
     */
    private fun emitStartupDiagnostics() {
        try {
            val resolvedAppDir = ApplicationPaths.applicationDataDir
            val launcherLocation = LauncherUI::class.java.protectionDomain.codeSource.location.toURI()
            val executablePath = ProcessHandle.current().info().command().orElse("unknown")
            // Falls back to user.home when LOCALAPPDATA is not set.
            val localAppData = System.getenv("LOCALAPPDATA") ?: System.getProperty("user.home")

            val diagnostics = buildString {
                append("Launcher startup diagnostics:\n")
                append("  launcher.version=${System.getProperty("ztune.app.version", "unknown")}\n")
                append("  resolved.app.dir=$resolvedAppDir\n")
                append("  launcher.location=$launcherLocation\n")
                append("  executable=$executablePath\n")
                append("  LOCALAPPDATA=$localAppData\n")
                append("  cache.dir=${ApplicationPaths.cacheDir}\n")
                append("  update.zip=${ApplicationPaths.updateArchivePath}\n")
                append("  backup.dir=${ApplicationPaths.backupDir}\n")
                append("  java.version=${System.getProperty("java.version")}\n")
                append("  os=${System.getProperty("os.name")} ${System.getProperty("os.version")}\n")
            }
            UpdaterLogger.log("STARTUP", diagnostics)
        } catch (e: Exception) {
            UpdaterLogger.log("STARTUP", "Failed to collect startup diagnostics: ${e.message}", Level.WARNING, e)
        }
    }

    /**
     * Used for cleanup whose failure must not stop the flow; the error is logged at WARNING and
     * swallowed.
     */
    private fun deleteIfExistsQuietly(path: Path) {
        runCatching {
            Files.deleteIfExists(path)
        }.onFailure { error ->
            log(Level.WARNING, "Failed to delete stale file: $path", error)
        }
    }

    /**
     * Launches from the application data directory, not from the configuration's app.dir.
     */
    private fun launchInstalledPayload() {
        // launchInstalledPayload also honours BELVILIO_NO_LAUNCH, so the repair path and fallbacks
        // respect it too.
        if (System.getenv("BELVILIO_NO_LAUNCH") == "1") return
        InstalledApplication.launch(policy, ApplicationPaths.applicationDataDir.resolve("app/composeApp-all.jar"))
    }

    /**
     * Turns launch errors into false, so callers can go on to the error UI; also false when
     * launching is disabled by the environment.
     */
    private fun tryLaunchInstalledVersion(): Boolean {
        if (System.getenv("BELVILIO_NO_LAUNCH") == "1") {
            return false
        }

        return runCatching {
            launchInstalledPayload()
            true
        }.getOrElse { error ->
            log(Level.WARNING, "Failed to launch installed application", error)
            false
        }
    }

    /**
     * A rejected config is logged with its source label and rethrown. For the remote copy this
     * ends the attempt instead of falling back to the cache.
     */
    private fun readVerifiedConfiguration(rawContent: String, source: String): Configuration {
        return try {
            policy.read(
                rawContent = rawContent,
                publicKey = loadUpdatePublicKey(),
                appDirectory = ApplicationPaths.applicationDataDir
            )
        } catch (error: Exception) {
            log(Level.WARNING, "Rejected $source", error)
            throw error
        }
    }

    /**
     * Reads the bundled X.509 certificate on every call and returns its public key. A missing
     * resource raises SecurityException.
     */
    private fun loadUpdatePublicKey(): PublicKey {
        val resource = LauncherUI::class.java
            .getResourceAsStream("/update4j-public.pem")
            ?: throw SecurityException("Missing update verification certificate resource")
        resource.use { input ->
            val certificateFactory = CertificateFactory.getInstance("X.509")
            return certificateFactory.generateCertificate(input).publicKey
        }
    }

    /**
     * Branches are tested top to bottom and the first match wins. Typed causes and specific
     * phrases come before broad words such as zip or archive. Example: a chain containing
     * "checksum of file x does not match" maps to the verification message, not the layout one.
     */
    private fun buildUserSafeUpdateError(error: Throwable): UserSafeError {
        val messages = collectMessages(error)

        return when {
            hasCause<AccessDeniedException>(error) || "access denied" in messages || "permission denied" in messages ->
                UserSafeError(
                    message = "Update failed: permission was denied while installing the update.",
                    suggestion = "Close ztune and run the updater as Administrator."
                )
            hasFileLockCause(error) ||
            "being used by another process" in messages ||
            "file in use" in messages ||
            "used by another process" in messages ->
                UserSafeError(
                    message = "Update failed: application files are currently in use.",
                    suggestion = "Close ztune, disable antivirus or file scanning temporarily, and try again."
                )
            // Tested before the size and checksum phrases, so any message containing "certificate"
            // maps here even if it also mentions a checksum.
            isCertificateError(error, messages) ->
                UserSafeError(
                    message = "Update failed: the secure connection to the update server could not be verified.",
                    suggestion = "Check the computer date/time, antivirus, VPN, proxy, or network certificate settings."
                )
            "size of file" in messages && "does not match size" in messages ->
                UserSafeError(
                    message = "Update failed: the downloaded update size does not match the expected package.",
                    suggestion = "Retry the update. If the problem continues, reinstall the latest version."
                )
            "checksum" in messages && "does not match" in messages ->
                UserSafeError(
                    message = "Update failed: the downloaded update could not be verified.",
                    suggestion = "Retry the update. If the problem continues, reinstall the latest version."
                )
            "signature" in messages && ("invalid" in messages || "fail" in messages) ->
                UserSafeError(
                    message = "Update failed: the update package signature could not be verified.",
                    suggestion = "Retry the update or reinstall the latest version."
                )
            "unknown host" in messages ||
            "connect timed out" in messages ||
            "connection timed out" in messages ||
            "connection reset" in messages ||
            "unable to tunnel through proxy" in messages ||
            "no route to host" in messages ->
                UserSafeError(
                    message = "Update failed: the update server could not be reached.",
                    suggestion = "Check the internet connection, VPN, proxy, or firewall settings and try again."
                )
            "update archive was not created" in messages ||
            "archive structure mismatch" in messages ||
            "archive entry not found" in messages ||
            "zip" in messages ||
            "archive" in messages ||
            "corrupt" in messages ||
            "unexpected end" in messages ->
                UserSafeError(
                    message = "Update failed: the downloaded update package layout does not match what the installer expects.",
                    suggestion = "Rebuild and republish the release so the config and archive layout stay in sync."
                )
            ("configuration" in messages && ("invalid" in messages || "parse" in messages || "xml" in messages)) || "property" in messages && "resolve" in messages || "placeholder" in messages ->
                UserSafeError(
                    message = "Update failed: the update configuration is invalid or corrupted.",
                    suggestion = "Delete the cached configuration and retry the update (if problem persists, reinstall)."
                )
            "download" in messages && "failed" in messages ->
                UserSafeError(
                    message = "Update failed: the update package could not be downloaded completely.",
                    suggestion = "Check the network connection and try again."
                )
            else ->
                UserSafeError(
                    message = "Update failed: the update package could not be installed.",
                    suggestion = "Close ztune, check antivirus or VPN settings, and try again."
                )
        }
    }

    /**
     * Walks the cause chain starting with the error itself; reified T lets the is check use the
     * requested type.
     */
    private inline fun <reified T : Throwable> hasCause(error: Throwable): Boolean {
        var current: Throwable? = error
        while (current != null) {
            if (current is T) return true
            current = current.cause
        }
        return false
    }

    /**
     * Matches only the lowercased reason text of FileSystemException instances in the chain. The
     * exception thrown by ensureApplicationNotRunning contains "file is in use", so it matches
     * here.
     */
    private fun hasFileLockCause(error: Throwable): Boolean {
        var current: Throwable? = error
        while (current != null) {
            if (current is FileSystemException) {
                val reason = current.reason?.lowercase().orEmpty()
                if ("being used by another process" in reason || "file is in use" in reason) {
                    return true
                }
            }
            current = current.cause
        }
        return false
    }

    /**
     * Errors for which runLauncherFlow does not fall back to launching the installed version.
     */
    private fun isLocalInstallConflict(error: Throwable): Boolean {
        return hasCause<AccessDeniedException>(error) || hasFileLockCause(error)
    }

    /**
     * messages is already lowercased by collectMessages, so the phrases here are lowercase.
     */
    private fun isCertificateError(error: Throwable, messages: String): Boolean {
        return hasCause<CertPathValidatorException>(error) ||
            "pkix" in messages ||
            "certificate" in messages ||
            "sslhandshake" in messages ||
            "unable to find valid certification path" in messages
    }

    /**
     * Joins the non-blank, lowercased messages of the whole cause chain with " | ". Example: an
     * IOException "Connection reset" with no cause gives "connection reset".
     */
    private fun collectMessages(error: Throwable): String {
        val details = mutableListOf<String>()
        var current: Throwable? = error
        while (current != null) {
            current.message?.takeIf { it.isNotBlank() }?.let { details.add(it.lowercase()) }
            current = current.cause
        }
        return details.joinToString(" | ")
    }

    /**
     * Carries the structured error. Its exception message is the InstallError's message, and that
     * is the text collectMessages sees.
     */
    private class InstallException(val installError: InstallError) : Exception(installError.message)

    @Throws(FileSystemException::class)
    private fun ensureApplicationNotRunning(appJar: Path) {
        val currentPid = ProcessHandle.current().pid()
        val appJarPath = appJar.toAbsolutePath().normalize().toString()
        val lockedBy = ProcessHandle.allProcesses().anyMatch { process ->
            if (process.pid() == currentPid) return@anyMatch false
            // A process whose command line is unavailable gives an empty string and never matches.
            val commandLine = process.info().commandLine().orElse("")
                .replace('/', '\\')
            commandLine.contains(appJarPath, ignoreCase = true)
        }
        if (lockedBy) {
            throw FileSystemException(
                appJar.toString(),
                null,
                "file is in use by another ztune process. Close ztune and try again."
            )
        }
    }

    /**
     * Tests write access by writing a small probe file. An IOException becomes
     * AccessDeniedException, so isLocalInstallConflict and the permission message apply. The probe
     * is removed either way.
     */
    private fun ensureInstallFolderWritable(appFolder: Path) {
        Files.createDirectories(appFolder)
        val probe = appFolder.resolve(".update-write-test")
        try {
            Files.writeString(probe, "ok")
        } catch (ex: IOException) {
            throw AccessDeniedException(appFolder.toString(), null, ex.message)
        } finally {
            deleteIfExistsQuietly(probe)
        }
    }
}
