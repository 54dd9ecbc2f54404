/*
 * Runs a JavaFX updater window that fetches a signed update configuration, downloads and installs
 * the application payload, and then launches it. start builds the window and moves all the work to
 * a background thread, which runs runLauncherFlow, then attemptUpdate, then runUpdate.
 * Configuration sources are tried in order, and a locally cached verified configuration is the
 * last resort. When an update fails, the error is classified for the user. A checksum failure can
 * be remembered so the same configuration is not retried for a while, and the installed version is
 * launched when possible. All UI changes go through Platform.runLater because the flow never runs
 * on the FX thread.
 */
package com.belvilio.launcher

import com.belvilio.launcher.core.CoreMain
import com.belvilio.launcher.core.checkForCore
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.nio.charset.StandardCharsets
import java.nio.file.AccessDeniedException
import java.nio.file.FileSystemException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.security.MessageDigest
import java.security.PublicKey
import java.security.cert.CertPathValidatorException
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

class LauncherUI : Application() {
    private lateinit var statusLabel: Label
    /**
     * Created in start before the worker thread begins, so the update handler callbacks can rely
     * on it being set.
     */
    internal lateinit var progressBar: ProgressBar
    private lateinit var logFile: Path
    internal lateinit var stageRef: Stage
    /**
     * Decides which sources are allowed, how artifacts are opened and which installed versions may
     * be replaced; the channel passed here is the default.
     */
    internal val policy = ChannelPolicy("PRODUCTION")
    private val logger = Logger.getLogger("BelviLioUpdater")
    /**
     * Set only when a runUpdate pre-install diagnostic fails and cleared when runLauncherFlow starts
     * again; runLauncherFlow uses it to show the detailed install dialog instead of a generic
     * message.
     */
    private var lastInstallError: InstallError? = null
    /**
     * Twelve hours: 12 × 60 × 60 × 1000 = 43,200,000 ms of cooldown after a configuration's
     * checksum failure.
     */
    private val knownBadConfigBackoffMillis = 12L * 60L * 60L * 1000L
    /**
     * Read by openDownloadStream for every file, so it must be set before runUpdate begins
     * downloading.
     */
    internal var abortSlowDownloads = false

    /**
     * The window has to be shown and logging set up before the worker thread starts, because the
     * flow writes to both.
     */
    override fun start(primaryStage: Stage) {
        stageRef = primaryStage
        statusLabel = Label("Initializing...")
        progressBar = ProgressBar(0.0).apply { prefWidth = 300.0 }
        primaryStage.scene = Scene(VBox(20.0, statusLabel, progressBar).apply { alignment = Pos.CENTER }, 400.0, 150.0)
        primaryStage.title = "ZTune Updater"
        primaryStage.isResizable = false
        primaryStage.show()

        setupLogging()

        // A plain thread keeps network and disk work off the FX thread, so every UI update inside
        // the flow is posted with Platform.runLater.
        Thread { runLauncherFlow() }.start()
    }

    /**
     * The order matters: the data directory must exist and be claimed, and any interrupted install
     * transaction must be recovered, before logs are opened or the flow reads installed files.
     */
    private fun setupLogging() {
        ApplicationPaths.ensureApplicationDataDirExists()
        policy.claimDirectory(ApplicationPaths.getApplicationDataDir())
        InstallTransaction(ApplicationPaths.getApplicationDataDir()).recover()
        // Failing to clean up old logs is only reported on stderr and never stops startup.
        try {
            ApplicationPaths.cleanupOldLogs(days = 30)
        } catch (e: Exception) {
            System.err.println("Warning: cleanup error: ${e.message}")
        }

        logFile = ApplicationPaths.getUpdateLogPath()
        Files.createDirectories(logFile.parent)
        // Opens the log in append mode (true), so each run adds to the same file instead of
        // truncating it.
        val fh = FileHandler(logFile.toString(), true)
        fh.formatter = SimpleFormatter()
        logger.addHandler(fh)
        // Keeps updater messages out of the root console handlers, so they only go to the update
        // log file.
        logger.useParentHandlers = false

        UpdaterLogger.init(ApplicationPaths.getApplicationDataDir())
        try {
            emitStartupDiagnostics()
        } catch (e: Exception) {
            log(Level.WARNING, "Failed to emit startup diagnostics", e)
        }
    }

    /**
     * Tries each configuration source in turn. The first one that loads and updates ends the flow.
     * A connectivity failure moves on to the next source, while any other exception skips straight
     * to the error handling below. If every source is unreachable, the cached verified
     * configuration is used.
     */
    internal fun runLauncherFlow() {
        var loadedConfig: LoadedConfiguration? = null
        lastInstallError = null
        try {
            // A failed core check is only logged; the application update still proceeds.
            runCatching { CoreMain.context.checkForCore() }.onFailure {
                UpdaterLogger.log("CORE", "core_update_failed", Level.WARNING)
            }
            val configUrls = resolveConfigUrls()
            configUrls.forEach { configUrl ->
                try {
                    // Cleared first, so that if this source fails while loading, the outer catch
                    // never records a previous source's configuration as known-bad.
                    loadedConfig = null
                    loadedConfig = loadRemoteConfiguration(configUrl)
                    // Slow downloads are only aborted while another source is still left to try.
                    abortSlowDownloads = configUrl != configUrls.last()
                    UpdaterLogger.log("UPDATE", "Using update source: $configUrl")
                    // Because forEach is inline, this return exits runLauncherFlow itself, so
                    // later sources are not tried after a success.
                    attemptUpdate(loadedConfig!!)
                    return
                } catch (error: UpdateConnectivityException) {
                    log(Level.WARNING, "Update source unavailable: $configUrl", error)
                    // Removes any partial archive left by the failed source before the next source
                    // downloads to the same path.
                    cleanupUpdateArchive()
                }
            }
            // The cached configuration has no other source after it, so slow downloads are allowed
            // to finish.
            abortSlowDownloads = false
            loadedConfig = null
            val cachedConfig = loadCachedConfiguration()
            loadedConfig = cachedConfig
            attemptUpdate(cachedConfig)
        } catch (error: Exception) {
            log(Level.SEVERE, "Update failed", error)
            cleanupUpdateArchive()
            // Only a configuration that actually loaded can be recorded;
            // recordKnownBadConfigIfNeeded further limits this to checksum failures.
            loadedConfig?.let { validLoadedConfig ->
                recordKnownBadConfigIfNeeded(validLoadedConfig.rawContent, error)
            }
            // Access-denied and file-lock failures skip the fallback launch, so the user sees the
            // error they have to resolve instead of a silently started old version.
            if (!isLocalInstallConflict(error) && tryLaunchInstalledVersion()) {
                showStatus("Update unavailable. Launching current installed version...", 0.0)
                Platform.runLater {
                    stageRef.hide()
                }
                return
            }
            // Install diagnostics give a detailed dialog whose retry runs the whole flow again;
            // every other failure is reduced to a short message by buildUserSafeUpdateError.
            if (lastInstallError != null) {
                val lastInstallError = lastInstallError!!
                Platform.runLater {
                    InstallErrorDialog(
                        error = lastInstallError,
                        logPath = UpdaterLogger.getLogFilePath(),
                        onRetry = LauncherRetryAction(this),
                        onDismiss = HideStageAction(this)
                    ).show()
                }
            } else {
                val safeError = buildUserSafeUpdateError(error)
                val safeMessage = listOfNotNull(safeError.message, safeError.suggestion).joinToString(" ")
                showError(safeMessage)
            }
        }
    }

    /**
     * A configuration that failed its checksum less than twelve hours ago is not downloaded again
     * if the installed version can be launched. If that launch fails, the update is attempted
     * anyway.
     */
    private fun attemptUpdate(loadedConfig: LoadedConfiguration) {
        if (shouldSkipUpdateAttempt(loadedConfig.rawContent)) {
            UpdaterLogger.log("UPDATE", "Skipping update retry for known-bad config because the same config failed recently.")
            if (tryLaunchInstalledVersion()) {
                showStatus("Launching installed version...", 1.0)
                Platform.runLater {
                    stageRef.hide()
                }
                return
            }
        }

        runUpdate(loadedConfig)
    }

    /**
     * Steps: check the installed version against the policy, download into the archive when an
     * update is needed, run the pre-install diagnostics, stage and commit the payload, then clear
     * the archive and backoff state and launch. Any failure is thrown to runLauncherFlow.
     */
    private fun runUpdate(loadedConfig: LoadedConfiguration) {
        val config = loadedConfig.configuration
        val updateZip = getUpdateArchivePath()
        // A leftover archive from an earlier run is removed so the existence check after the
        // download only sees a fresh file.
        deleteIfExistsQuietly(updateZip)

        showStatus("Checking for updates...", 0.0)

        // The install root comes from the configuration's "app.dir" property; the payload jar
        // always lives in its "app" subfolder.
        val appDir = Paths.get(config.getResolvedProperty("app.dir"))
        val applicationPayloadDirectory = appDir.resolve("app")
        val applicationPayload = applicationPayloadDirectory.resolve("composeApp-all.jar")
        Files.createDirectories(applicationPayloadDirectory)
        val installedVersion = policy.payloadVersion(applicationPayload)
        val updateRequired = config.requiresUpdate()
        // With a known installed version that the policy does not accept replacing with the remote
        // version on this channel, and an installed file that still matches the configuration, the
        // installed payload is launched as-is and nothing is downloaded; a damaged one is repaired
        // by the update below.
        if (installedVersion != null &&
            !policy.accepts(
                remoteChannel = config.getResolvedProperty("channel") ?: "PRODUCTION",
                installed = installedVersion,
                remote = config.getResolvedProperty("version")
            ) && !updateRequired
        ) {
            launchInstalledPayload()
            Platform.runLater { stageRef.hide() }
            return
        }

        // Captured by the handler so each milestone is logged only once for this runUpdate call.
        var lastLoggedDownloadMilestone = 0
        val updateHandler = object : UpdateHandler {
            override fun openDownloadStream(file: FileMetadata): InputStream {
                // Artifacts under the server release prefix are opened with their expected size;
                // all others go through the general policy opener.
                val stream = if (file.uri.toString().startsWith(policy.releasePrefixServer)) {
                    policy.openServerArtifact(file.uri, file.size)
                } else {
                    policy.open(file.uri)
                }
                return if (abortSlowDownloads) SlowDownloadGuard(stream, file.size) else stream
            }

            override fun updateCheckUpdatesProgress(percent: Float) {
                Platform.runLater { progressBar.progress = percent.toDouble() }
                if (percent >= 1f) {
                    UpdaterLogger.log("DOWNLOAD", "Update check complete")
                }
            }

            override fun updateDownloadProgress(percent: Float) {
                Platform.runLater { progressBar.progress = percent.toDouble() }
                // Progress is rounded down to a quarter step. For example, 0.6 gives 50, and 50%
                // is logged only the first time it is passed.
                val milestone = when {
                    percent >= 1f -> 100
                    percent >= 0.75f -> 75
                    percent >= 0.50f -> 50
                    percent >= 0.25f -> 25
                    else -> 0
                }

                if (milestone > lastLoggedDownloadMilestone) {
                    lastLoggedDownloadMilestone = milestone
                    UpdaterLogger.log("DOWNLOAD", "Download progress: $milestone%")
                }
            }
        }

        // Before downloading, checks that no other process has the payload jar on its command line
        // and that the folder can be written. These throw the exception types that
        // isLocalInstallConflict recognises.
        if (updateRequired) {
            ensureApplicationNotRunning(applicationPayload)
            ensureInstallFolderWritable(applicationPayloadDirectory)
            showStatus("Downloading update...", 0.0)
            UpdaterLogger.log("UPDATE", "Starting download to archive: $updateZip")

            // The archive is checked against the same certificate public key that verifies the
            // configuration.
            val options = try {
                UpdateOptions.archive(updateZip)
                    .publicKey(loadUpdatePublicKey())
                    .updateHandler(updateHandler)
            } catch (e: Exception) {
                UpdaterLogger.log(
                    "UPDATE",
                    "Update options creation threw exception: ${e.javaClass.name}: ${e.message}",
                    Level.SEVERE,
                    e
                )
                throw e
            }

            val result = try {
                UpdateBridge.updateWithArchive(config, options)
            } catch (e: Exception) {
                UpdaterLogger.log(
                    "UPDATE",
                    "config.update() threw exception: ${e.javaClass.name}: ${e.message}",
                    Level.SEVERE,
                    e
                )
                throw e
            }
            // A failure can come back inside the result instead of being thrown; it is rethrown
            // below so both paths reach the same handling.
            UpdaterLogger.log("UPDATE", "config.update() completed. Result exception: ${result.exception?.javaClass?.name ?: "none"}")

            result.exception?.let { exception ->
                UpdaterLogger.log(
                    "UPDATE",
                    "Update result contained exception: ${exception.javaClass.name}: ${exception.message}",
                    Level.SEVERE,
                    exception
                )
                throw exception
            }
            // A result with no exception but no archive is still treated as a failure.
            if (!Files.exists(updateZip)) {
                val msg = "Update archive was not created: $updateZip"
                UpdaterLogger.log("UPDATE", msg, Level.SEVERE)
                throw IllegalStateException(msg)
            }
        }

        if (updateRequired) {
            showStatus("Running diagnostics...", 0.0)
            val diagnostic = UpdaterDiagnostics.run(
                packagePath = updateZip.toString(),
                installDir = applicationPayloadDirectory.toString()
            )
            UpdaterLogger.logDiagnostic(diagnostic)

            // The first failing check wins, in this order: app running, package missing, hash
            // invalid, folder not writable, locked files, then less than 200 MB of free temp
            // space. For example, a locked file on a disk with 50 MB free is reported as
            // FileLocked.
            when {
                diagnostic.isAppRunning -> {
                    val err = InstallError.AppStillRunning()
                    UpdaterLogger.logInstallError(err)
                    lastInstallError = err
                    throw InstallException(err)
                }
                !diagnostic.packageExists -> {
                    val err = InstallError.PackageNotFound(updateZip.toString())
                    UpdaterLogger.logInstallError(err)
                    lastInstallError = err
                    throw InstallException(err)
                }
                !diagnostic.packageHashValid -> {
                    val err = InstallError.PackageCorrupted("size: ${"%.2f".format(diagnostic.packageSizeMb)}MB")
                    UpdaterLogger.logInstallError(err)
                    lastInstallError = err
                    throw InstallException(err)
                }
                !diagnostic.installDirWritable -> {
                    val err = InstallError.NoAdminRights(applicationPayloadDirectory.toString())
                    UpdaterLogger.logInstallError(err)
                    lastInstallError = err
                    throw InstallException(err)
                }
                diagnostic.lockedFiles.isNotEmpty() -> {
                    val err = InstallError.FileLocked(diagnostic.lockedFiles)
                    UpdaterLogger.logInstallError(err)
                    lastInstallError = err
                    throw InstallException(err)
                }
                diagnostic.tempDirFreeSpaceMb < 200 -> {
                    val err = InstallError.DiskFull(diagnostic.tempDirFreeSpaceMb)
                    UpdaterLogger.logInstallError(err)
                    lastInstallError = err
                    throw InstallException(err)
                }
            }

            log(Level.INFO, "All pre-checks passed. Proceeding with installation...")

            showStatus("Installing update...", 0.0)
            // The payload is staged beside the install, then the transaction commits it together
            // with the raw configuration text. The pending file is always deleted afterwards,
            // whether or not the commit succeeded.
            val pendingPayload = appDir.resolve("payload.pending.jar")
            try {
                ArchivePayload.stage(policy, config, updateZip, pendingPayload, loadUpdatePublicKey())
                InstallTransaction(appDir).commit(pendingPayload, loadedConfig.rawContent)
                UpdaterLogger.logSuccess()
            } finally {
                Files.deleteIfExists(pendingPayload)
            }
        } else {
            // With no update needed, the installed payload is passed to the policy together with
            // the configuration's version.
            policy.payloadVersion(applicationPayload, config.getResolvedProperty("version"))
            log(Level.INFO, "No update needed. Current version: ${config.getResolvedProperty("version")}")
        }

        // Reached only after a successful install or when no update was needed, so a stored
        // checksum backoff is dropped here.
        cleanupUpdateArchive()
        clearKnownBadConfigState()

        // Setting BELVILIO_NO_LAUNCH to "1" finishes the update without starting the application.
        if (System.getenv("BELVILIO_NO_LAUNCH") != "1") {
            showStatus("Launching ZTune...", 1.0)
            launchInstalledPayload()
        } else {
            showStatus("Update complete (launch skipped).", 1.0)
        }
        Platform.runLater { stageRef.hide() }
    }

    /**
     * Reads at most 1 MiB of XML, verifies it with the server or general reader depending on the
     * URL, and checks that the feed and its base URI agree on the R2 source.
     */
    private fun loadRemoteConfiguration(configUrl: URI): LoadedConfiguration {
        showStatus("Checking for updates...", 0.0)
        val source = if (configUrl.toString() == policy.configUrlServer) {
            policy.openServer(configUrl, metadata = true)
        } else {
            policy.open(configUrl, metadata = true)
        }
        val content = source.use {
            // Reading one byte past the limit tells an oversized feed apart without reading all of
            // it. Exactly 1,048,576 bytes pass; 1,048,577 bytes fail the require.
            val raw = it.readNBytes(1_048_577)
            require(raw.size <= 1_048_576) { "Update XML too large" }
            String(raw, StandardCharsets.UTF_8)
        }
        val config = if (configUrl.toString() == policy.configUrlServer) {
            policy.readServer(content, loadUpdatePublicKey(), ApplicationPaths.getApplicationDataDir())
        } else {
            policy.read(content, loadUpdatePublicKey(), ApplicationPaths.getApplicationDataDir())
        }
        // Passes only when both sides agree: an R2 feed must point into R2 releases, and any other
        // feed must not.
        require(
            (configUrl.toString() == policy.configUrlR2) ==
                (config.baseUri.toString().startsWith(policy.releasePrefixR2))
        ) { "App feed source mismatch" }
        return LoadedConfiguration(config, content)
    }

    /**
     * The cached file is verified again on each use and is never trusted because it was written
     * earlier. A missing file ends up in runLauncherFlow's error path as an IOException.
     */
    private fun loadCachedConfiguration(): LoadedConfiguration {
        val cachedConfigFile = getCachedConfigFile()
        if (!Files.exists(cachedConfigFile)) {
            throw IOException("No cached verified update config available.")
        }

        val content = Files.readString(cachedConfigFile)
        return LoadedConfiguration(
            configuration = readVerifiedConfiguration(content, "cached update config"),
            rawContent = content
        )
    }

    /**
     * By default, three sources are tried in the order main, R2, server. An override from
     * BELVILIO_CONFIG_URL replaces the list and must pass policy.validateSource unless it equals
     * the server URL.
     */
    private fun resolveConfigUrls(): List<URI> {
        val override = System.getenv("BELVILIO_CONFIG_URL")
        return if (override == null) {
            listOf(URI(policy.configUrl), URI(policy.configUrlR2), URI(policy.configUrlServer))
        } else {
            val url = URI(override)
            if (url.toString() != policy.configUrlServer) policy.validateSource(url)
            listOf(url)
        }
    }

    /**
     * Prefixes each entry with an ISO local timestamp and adds the exception's simple class name
     * and message, so the cause stays visible on one line of the log.
     */
    private fun log(level: Level, msg: String, throwable: Throwable? = null) {
        val ts = LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
        val throwableInfo = throwable?.let { " exceptionClass=${it.javaClass.simpleName} message=${it.message.orEmpty()}" }.orEmpty()
        throwable?.let { logger.log(level, "[$ts] $msg$throwableInfo", it) } ?: logger.log(level, "[$ts] $msg$throwableInfo")
    }

    /**
     * Unlike showStatus, this resets the progress bar and also writes the message to the log at
     * SEVERE.
     */
    private fun showError(message: String) {
        Platform.runLater {
            statusLabel.text = message
            progressBar.progress = 0.0
        }
        log(Level.SEVERE, message)
    }

    private fun showStatus(message: String, progress: Double? = null) {
        Platform.runLater {
            statusLabel.text = message
            progress?.let { progressBar.progress = it }
        }
    }

    private fun getCachedConfigFile(): Path = ApplicationPaths.getCachedConfigFile()

    private fun getUpdateArchivePath(): Path = ApplicationPaths.getUpdateArchivePath()

    private fun cleanupUpdateArchive() {
        deleteIfExistsQuietly(getUpdateArchivePath())
    }

    /**
     * The backoff state is kept in a properties file in the cache directory, so it survives
     * restarts until a successful run deletes it.
     */
    private fun knownBadConfigStatePath(): Path = ApplicationPaths.getCacheDir().resolve("update-backoff.properties")

    /**
     * Skips only when the stored hash matches and less than twelve hours have passed. For example,
     * the same configuration failing at 09:00 is skipped at 20:00 and tried again at 21:01.
     */
    private fun shouldSkipUpdateAttempt(rawConfig: String): Boolean {
        val failedState = loadKnownBadConfigState() ?: return false
        val currentConfigHash = computeConfigHash(rawConfig)
        val sameConfig = failedState.configHash == currentConfigHash
        val stillInCooldown = (System.currentTimeMillis() - failedState.failedAtMillis) < knownBadConfigBackoffMillis
        return sameConfig && stillInCooldown
    }

    /**
     * Only checksum mismatches start the backoff. Other failures such as network errors are
     * retried on the next run, and a failure to save is only logged.
     */
    private fun recordKnownBadConfigIfNeeded(rawConfig: String, error: Throwable) {
        if (!isChecksumMismatchError(error)) return

        runCatching {
            val state = FailedUpdateState(
                configHash = computeConfigHash(rawConfig),
                failedAtMillis = System.currentTimeMillis(),
                reason = error.message ?: error::class.java.name
            )
            saveKnownBadConfigState(state)
        }.onFailure { failure ->
            log(Level.WARNING, "Failed to persist known-bad update state", failure)
        }
    }

    /**
     * Any missing, unreadable or malformed state, whether a blank hash or a non-numeric timestamp,
     * counts as no state, so the update is attempted.
     */
    private fun loadKnownBadConfigState(): FailedUpdateState? {
        val statePath = knownBadConfigStatePath()
        if (!Files.exists(statePath)) return null

        return try {
            val properties = Properties()
            Files.newInputStream(statePath).use(properties::load)
            FailedUpdateState(
                configHash = properties.getProperty("configHash").orEmpty(),
                failedAtMillis = properties.getProperty("failedAtMillis").orEmpty().toLongOrNull() ?: return null,
                reason = properties.getProperty("reason").orEmpty()
            ).takeIf { it.configHash.isNotBlank() }
        } catch (e: Exception) {
            null
        }
    }

    private fun saveKnownBadConfigState(state: FailedUpdateState) {
        val properties = Properties().apply {
            setProperty("configHash", state.configHash)
            setProperty("failedAtMillis", state.failedAtMillis.toString())
            setProperty("reason", state.reason)
        }
        val statePath = knownBadConfigStatePath()
        Files.createDirectories(statePath.parent)
        Files.newOutputStream(statePath).use { properties.store(it, "ZTune update backoff state") }
    }

    private fun clearKnownBadConfigState() {
        deleteIfExistsQuietly(knownBadConfigStatePath())
    }

    /**
     * SHA-256 of the UTF-8 text, written as 64 lowercase hex characters; "%02x" formats a Byte as
     * unsigned, so -1 becomes "ff".
     */
    private fun computeConfigHash(rawConfig: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(rawConfig.toByteArray(StandardCharsets.UTF_8))
        return digest.joinToString(separator = "", transform = ConfigHashByteFormatter)
    }

    /**
     * collectMessages lowercases the whole cause chain, so both phrases match whatever their case
     * and whichever cause they appear in.
     */
    private fun isChecksumMismatchError(error: Throwable): Boolean {
        val fullMessage = collectMessages(error)
        return fullMessage.contains("checksum") && fullMessage.contains("does not match")
    }

    /**
     * Writes where the launcher runs from and which paths it resolved, so a support log shows the
     * environment. Any failure here is logged and never stops startup.
     */
    private fun emitStartupDiagnostics() {
        try {
            val resolvedAppDir = ApplicationPaths.getApplicationDataDir()
            val launcherLocation = CoreContext::class.java.protectionDomain
                .codeSource.location.toURI().toString()
            val executable = ProcessHandle.current().info().command().orElse("unknown")
            // Falls back to the user's home folder on systems without the LOCALAPPDATA variable.
            val localAppData = System.getenv("LOCALAPPDATA") ?: System.getProperty("user.home")
            val cacheDir = ApplicationPaths.getCacheDir()
            val updateZip = ApplicationPaths.getUpdateArchivePath()
            val backup = ApplicationPaths.getBackupDir()
            val javaVer = System.getProperty("java.version")
            val osInfo = "${System.getProperty("os.name")} ${System.getProperty("os.version")}"

            val msg = buildString {
                appendLine("Launcher startup diagnostics:")
                appendLine("  launcher.version=${CoreMain.context.bootstrapVersion}")
                appendLine("  launcher.core.version=${CoreMain.context.coreVersion}")
                appendLine("  resolved.app.dir=$resolvedAppDir")
                appendLine("  launcher.location=$launcherLocation")
                appendLine("  executable=$executable")
                appendLine("  LOCALAPPDATA=$localAppData")
                appendLine("  cache.dir=$cacheDir")
                appendLine("  update.zip=$updateZip")
                appendLine("  backup.dir=$backup")
                appendLine("  java.version=$javaVer")
                appendLine("  os=$osInfo")
            }

            UpdaterLogger.log("STARTUP", msg)
        } catch (e: Exception) {
            UpdaterLogger.log("STARTUP", "Failed to collect startup diagnostics: ${e.message}", Level.WARNING, e)
        }
    }

    /**
     * Used for cleanup that must not turn a success into a failure: a delete error is logged as a
     * warning and swallowed.
     */
    private fun deleteIfExistsQuietly(path: Path) {
        runCatching { Files.deleteIfExists(path) }
            .onFailure { cleanupError -> log(Level.WARNING, "Failed to delete stale file: $path", cleanupError) }
    }

    /**
     * The persisted backoff record; reason is stored for the log file only, and the skip decision
     * never reads it.
     */
    private data class FailedUpdateState(
        val configHash: String,
        val failedAtMillis: Long,
        val reason: String
    )

    /**
     * Its message comes from the InstallError, so the generic classifier still has text to work
     * with if the error object is not used.
     */
    private class InstallException(val installError: InstallError) : Exception(installError.message)

    private data class UserSafeError(
        val message: String,
        val suggestion: String? = null
    )

    /**
     * Keeps the exact fetched text beside the parsed configuration, because the hash used for
     * backoff and the transaction commit both need the raw content.
     */
    internal data class LoadedConfiguration(
        val configuration: Configuration,
        val rawContent: String
    )

    /**
     * markHealthy is reached only when the launch call returns without throwing.
     */
    private fun launchInstalledPayload() {
        if (System.getenv("BELVILIO_NO_LAUNCH") == "1") return
        InstalledApplication.launch(policy, ApplicationPaths.getApplicationDataDir().resolve("app/composeApp-all.jar"))
        CoreMain.context.markHealthy()
    }

    /**
     * onSuccess is inline, so its return gives true from this function. Any launch exception is
     * logged and yields false, and BELVILIO_NO_LAUNCH set to "1" always yields false.
     */
    private fun tryLaunchInstalledVersion(): Boolean {
        if (System.getenv("BELVILIO_NO_LAUNCH") == "1") return false
        return runCatching { launchInstalledPayload() }
            .onSuccess { return true }
            .onFailure { error -> log(Level.WARNING, "Failed to launch installed application", error) }
            .let { false }
    }

    /**
     * Tries the general reader first and falls back to the server reader only on
     * IllegalArgumentException. Every other exception, including one from the fallback, is logged
     * with the source name and rethrown.
     */
    private fun readVerifiedConfiguration(rawContent: String, source: String): Configuration =
        try {
            val dataDir = ApplicationPaths.getApplicationDataDir()
            val key = loadUpdatePublicKey()
            try {
                policy.read(rawContent, key, dataDir)
            } catch (failure: IllegalArgumentException) {
                policy.readServer(rawContent, key, dataDir)
            }
        } catch (error: Exception) {
            log(Level.WARNING, "Rejected $source", error)
            throw error
        }

    private fun loadUpdatePublicKey(): PublicKey = CoreMain.context.certificate.publicKey

    /**
     * Branches are checked top to bottom and the first match wins, so the order decides overlaps.
     * For example, a chain mentioning both "certificate" and "zip" is reported as a certificate
     * problem. The broad "zip"/"archive" branch comes before the configuration and download
     * branches.
     */
    private fun buildUserSafeUpdateError(error: Throwable): UserSafeError {
        val fullMessage = collectMessages(error)
        return when {
            hasCause<AccessDeniedException>(error) ||
                fullMessage.contains("access denied") ||
                fullMessage.contains("permission denied") -> UserSafeError(
                "Update failed: permission was denied while installing the update.",
                "Close ztune and run the updater as Administrator."
            )

            // The reason "file is in use by another ztune process" thrown by
            // ensureApplicationNotRunning is caught here through hasFileLockCause.
            hasFileLockCause(error) ||
                fullMessage.contains("being used by another process") ||
                fullMessage.contains("file in use") ||
                fullMessage.contains("used by another process") -> UserSafeError(
                "Update failed: application files are currently in use.",
                "Close ZTune and try again. If the file is still locked, restart Windows before retrying."
            )

            isCertificateError(error, fullMessage) -> UserSafeError(
                "Update failed: the secure connection to the update server could not be verified.",
                "Check the computer date/time, antivirus, VPN, proxy, or network certificate settings."
            )

            fullMessage.contains("size of file") &&
                fullMessage.contains("does not match size") -> UserSafeError(
                "Update failed: the downloaded update size does not match the expected package.",
                "Retry the update. If the problem continues, reinstall the latest version."
            )

            fullMessage.contains("checksum") &&
                fullMessage.contains("does not match") -> UserSafeError(
                "Update failed: the downloaded update could not be verified.",
                "Retry the update. If the problem continues, reinstall the latest version."
            )

            fullMessage.contains("signature") &&
                (fullMessage.contains("invalid") || fullMessage.contains("fail")) -> UserSafeError(
                "Update failed: the update package signature could not be verified.",
                "Retry the update or reinstall the latest version."
            )

            fullMessage.contains("unknown host") ||
                fullMessage.contains("connect timed out") ||
                fullMessage.contains("connection timed out") ||
                fullMessage.contains("connection reset") ||
                fullMessage.contains("unable to tunnel through proxy") ||
                fullMessage.contains("no route to host") -> UserSafeError(
                "Update failed: the update server could not be reached.",
                "Check the internet connection, VPN, proxy, or firewall settings and try again."
            )

            fullMessage.contains("update archive was not created") ||
                fullMessage.contains("archive structure mismatch") ||
                fullMessage.contains("archive entry not found") ||
                fullMessage.contains("zip") ||
                fullMessage.contains("archive") ||
                fullMessage.contains("corrupt") ||
                fullMessage.contains("unexpected end") -> UserSafeError(
                "Update failed: the downloaded update package layout does not match what the installer expects.",
                "Rebuild and republish the release so the config and archive layout stay in sync."
            )

            (fullMessage.contains("configuration") &&
                (fullMessage.contains("invalid") || fullMessage.contains("parse") || fullMessage.contains("xml"))) ||
                (fullMessage.contains("property") && fullMessage.contains("resolve")) ||
                fullMessage.contains("placeholder") -> UserSafeError(
                "Update failed: the update configuration is invalid or corrupted.",
                "Delete the cached configuration and retry the update (if problem persists, reinstall)."
            )

            fullMessage.contains("download") &&
                fullMessage.contains("failed") -> UserSafeError(
                "Update failed: the update package could not be downloaded completely.",
                "Check the network connection and try again."
            )

            else -> UserSafeError(
                "Update failed: the update package could not be installed.",
                "Close ztune, check antivirus or VPN settings, and try again."
            )
        }
    }

    /**
     * Walks the cause chain from the error itself outwards, so a wrapped AccessDeniedException
     * several levels deep still matches.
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
     * Looks only at the FileSystemException reason text, lowercased, and ignores its file names.
     */
    private fun hasFileLockCause(error: Throwable): Boolean {
        var current: Throwable? = error
        while (current != null) {
            if (current is FileSystemException) {
                val reason = current.reason?.lowercase().orEmpty()
                if (reason.contains("being used by another process") || reason.contains("file is in use")) {
                    return true
                }
            }
            current = current.cause
        }
        return false
    }

    /**
     * These are the failures the user has to resolve on this machine, so runLauncherFlow does not
     * hide them behind a fallback launch.
     */
    private fun isLocalInstallConflict(error: Throwable): Boolean =
        hasCause<AccessDeniedException>(error) || hasFileLockCause(error)

    private fun isCertificateError(error: Throwable, fullMessage: String): Boolean {
        return hasCause<CertPathValidatorException>(error) ||
            fullMessage.contains("pkix") ||
            fullMessage.contains("certificate") ||
            fullMessage.contains("sslhandshake") ||
            fullMessage.contains("unable to find valid certification path")
    }

    /**
     * Joins the non-blank lowercased messages of the chain. For example, "Download Failed" caused
     * by "Connection reset" becomes "download failed | connection reset".
     */
    private fun collectMessages(error: Throwable): String {
        val parts = mutableListOf<String>()
        var current: Throwable? = error
        while (current != null) {
            val message = current.message
            if (!message.isNullOrBlank()) {
                parts += message.lowercase()
            }
            current = current.cause
        }
        return parts.joinToString(separator = " | ")
    }

    /**
     * Normalises the jar path to backslashes and searches every other process's command line for
     * it, ignoring case. The current process is skipped, and a process whose command line is
     * unavailable never matches.
     */
    private fun ensureApplicationNotRunning(appJar: Path) {
        val currentPid = ProcessHandle.current().pid()
        val normalizedJar = appJar.toAbsolutePath().normalize().toString().replace('/', '\\')
        val hasConflictingProcess = ProcessHandle.allProcesses().anyMatch { process ->
            if (process.pid() == currentPid) return@anyMatch false
            val command = process.info().commandLine().orElse("").replace('/', '\\')
            command.contains(normalizedJar, ignoreCase = true)
        }

        if (hasConflictingProcess) {
            throw FileSystemException(
                appJar.toString(),
                null,
                "file is in use by another ztune process. Close ztune and try again."
            )
        }
    }

    /**
     * Writing a real probe file checks actual write permission. Any IOException is turned into an
     * AccessDeniedException so the classifier reports a permission problem, and the probe is
     * always removed.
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
