/*
 * Looks for a newer launcher core across the update origins and stages it on disk. checkForCore
 * reads each origin's feed in UpdateOrigin order and validates it with LauncherFeedPolicy against
 * the context certificate's public key. It hands an acceptable version to stageVerifiedCore, which
 * downloads into a temporary directory, checks the size and the artifact's verification, and then
 * moves the result atomically into a directory named after the version. retainGoodCores then
 * prunes older cores, using good-<version> and bad-<version> marker files under launcher-core.
 */
package com.belvilio.launcher.core

import com.belvilio.launcher.ChannelPolicy
import com.belvilio.launcher.CoreContext
import com.belvilio.launcher.LauncherArtifact
import com.belvilio.launcher.LauncherFeedPolicy
import com.belvilio.launcher.UpdateConnectivityException
import com.belvilio.launcher.UpdateOrigin
import com.belvilio.launcher.isCoreVersion
import com.belvilio.launcher.latestBadCoreVersion
import java.io.InputStream
import java.io.OutputStream
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption

fun CoreContext.checkForCore() {
    val connectivity = ChannelPolicy(channel)
    val feedPolicy = LauncherFeedPolicy(connectivity)
    val directory = root.resolve("launcher-core")
    val sources = UpdateOrigin.entries.map { feedPolicy.feed(it) }
    // Sources are tried in order; a connectivity failure falls through to the next one.
    for (source in sources) {
        try {
            // Maps the feed back to its origin; single throws if two origins yield an equal feed.
            val origin = UpdateOrigin.entries.single { feedPolicy.feed(it) == source }
            // Reads at most 1,048,577 bytes, so an oversized feed is cut off rather than read
            // without bound.
            val feed = feedPolicy.openFeed(origin).use { it.readNBytes(1_048_577).decodeToString() }
            val manifest = feedPolicy.read(feed, certificate.publicKey, origin, directory)
            val core = manifest.core
            if (core != null) {
                val minimum = manifest.minBootstrap
                val badVersion = latestBadCoreVersion(directory)
                // All three conditions must hold: the version is newer than the running core, this
                // bootstrap meets any minimum, and the version is newer than the latest bad
                // version. For example, a 1.5 manifest is rejected when the running core is 1.4
                // and 1.6 is marked bad.
                if (
                    ChannelPolicy.compareVersions(manifest.version, coreVersion) > 0 &&
                    (minimum == null || ChannelPolicy.compareVersions(bootstrapVersion, minimum) >= 0) &&
                    (badVersion == null || ChannelPolicy.compareVersions(manifest.version, badVersion) > 0)
                ) {
                    // SERVER origins download through the connectivity policy, other origins
                    // through the feed policy; the raw signed feed is stored beside the jar.
                    stageVerifiedCore(
                        directory = directory,
                        version = manifest.version,
                        core = core,
                        signedFeed = feed,
                        download = {
                            if (origin == UpdateOrigin.SERVER) connectivity.openServerArtifact(core.uri, core.size) else feedPolicy.openArtifact(origin, manifest.version, core)
                        },
                    )
                }
            }
        } catch (error: UpdateConnectivityException) {
            continue
        }
        // Any origin that answers ends the search, even if it offered nothing newer; other
        // exceptions propagate.
        break
    }
    retainGoodCores(directory)
}

fun stageVerifiedCore(
    directory: Path,
    version: String,
    core: LauncherArtifact,
    signedFeed: String,
    download: () -> InputStream,
): Boolean {
    require(isCoreVersion(version) && core.name == "launcher-core.jar")
    val destination = directory.resolve(version)
    // An existing version directory is never overwritten; false means nothing was staged.
    if (Files.exists(destination)) return false
    // Staging inside the target directory keeps the final move on one file system, which
    // ATOMIC_MOVE requires.
    val stage = Files.createTempDirectory(directory, ".stage-")
    val jar = stage.resolve(core.name)
    val xml = stage.resolve("launcher-config.xml")
    try {
        download().use { input ->
            Files.newOutputStream(jar).use { output ->
                val transferred = input.transferToBounded(output, core.size)
                require(transferred == core.size) { "Incomplete core download" }
            }
        }
        core.verify(jar)
        Files.writeString(xml, signedFeed)
        // Both files are forced to storage before the move, so a published directory holds
        // complete files.
        FileChannel.open(jar, StandardOpenOption.WRITE).use { it.force(true) }
        FileChannel.open(xml, StandardOpenOption.WRITE).use { it.force(true) }
        Files.move(stage, destination, StandardCopyOption.ATOMIC_MOVE)
        return true
    } finally {
        // After a successful move these paths no longer exist and the deletes do nothing; after a
        // failure they clear the partial stage.
        Files.deleteIfExists(jar)
        Files.deleteIfExists(xml)
        Files.deleteIfExists(stage)
    }
}

/**
 * The limit is checked before each write, so no bytes past maximum reach the output; the caller
 * compares the returned total for an exact size.
 */
private fun InputStream.transferToBounded(output: OutputStream, maximum: Long): Long {
    var total = 0L
    val buffer = ByteArray(64 * 1024)
    while (true) {
        val read = read(buffer)
        if (read < 0) return total
        total += read
        require(total <= maximum) { "Core download exceeded signed size" }
        output.write(buffer, 0, read)
    }
}

// Keeps the two newest cores marked good and not bad; older ones are removed.
private fun retainGoodCores(root: Path) {
    Files.list(root).use { entries ->
        entries.filter {
            val version = it.fileName.toString()
            // Counts only a real directory, not a symbolic link, that has a good- marker and no
            // bad- marker.
            isCoreVersion(version) && Files.isDirectory(it) && !Files.isSymbolicLink(it) &&
                Files.isRegularFile(root.resolve("good-$version")) && !Files.exists(root.resolve("bad-$version"))
        }.toList()
    }
        .sortedWith { left, right -> ChannelPolicy.compareVersions(right.fileName.toString(), left.fileName.toString()) }
        .drop(2)
        .forEach { version ->
            Files.deleteIfExists(version.resolve("launcher-core.jar"))
            Files.deleteIfExists(version.resolve("launcher-config.xml"))
            // The version directory is removed only when it is left empty.
            if (Files.list(version).use { it.findAny().isEmpty }) Files.deleteIfExists(version)
        }
}
