/*
 * Picks which downloaded core version to launch from a directory of version-named subdirectories,
 * and tracks launch attempts with marker files beside them. choose lists real directories, sorts
 * them newest first and returns the first one eligible accepts. The core-start counter is raised
 * by starting and removed by healthy. A core that reaches two recorded starts without a healthy
 * call is marked with a bad- file on the next choose and is never picked again.
 */
package com.belvilio.launcher

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption.ATOMIC_MOVE
import java.nio.file.StandardCopyOption.REPLACE_EXISTING
import java.nio.file.StandardOpenOption.CREATE
import java.nio.file.StandardOpenOption.CREATE_NEW
import java.nio.file.StandardOpenOption.TRUNCATE_EXISTING
import java.security.PublicKey

internal class BootstrapCores(
    private val directory: Path,
    private val policy: ChannelPolicy,
    private val publicKey: PublicKey,
    private val builtInVersion: String,
) {
    /**
     * Returns null when no directory passes every check.
     */
    fun choose(): CoreCandidate? {
        return Files.list(directory).use { paths ->
            paths.filter { Files.isDirectory(it) && !Files.isSymbolicLink(it) && isCoreVersion(it.fileName.toString()) }
                .toList()
                // Newest version first.
                .sortedWith { left, right ->
                    ChannelPolicy.compareVersions(right.fileName.toString(), left.fileName.toString())
                }
                .firstNotNullOfOrNull(::eligible)
        }
    }

    /**
     * Any failed require, missing file or thrown exception turns into null through runCatching, so
     * choose moves on to the next older version.
     */
    private fun eligible(path: Path): CoreCandidate? = runCatching {
        val version = path.fileName.toString()
        require(ChannelPolicy.compareVersions(version, builtInVersion) >= 0)
        require(!Files.exists(directory.resolve("bad-$version")))
        val latestFailure = latestBadCoreVersion(directory)
        // An older or equal version is accepted only if it was once confirmed healthy. For
        // example, with bad-1.4 present, 1.3 is rejected unless good-1.3 exists, while 1.5 passes.
        require(latestFailure == null || ChannelPolicy.compareVersions(version, latestFailure) > 0 || Files.isRegularFile(directory.resolve("good-$version")))
        val attempts = attempts(version)
        // Two starts with no healthy call in between mean the core failed twice, so it is marked
        // bad and skipped from then on.
        if (attempts >= 2) {
            Files.writeString(directory.resolve("bad-$version"), "unhealthy\n", CREATE_NEW)
            return@runCatching null
        }
        val feed = path.resolve("launcher-config.xml")
        require(Files.isRegularFile(feed) && !Files.isSymbolicLink(feed))
        val document = Files.newInputStream(feed).use { stream ->
            stream.readNBytes(1_048_577).decodeToString()
        }
        val feedPolicy = LauncherFeedPolicy(policy)
        // Each origin is tried in order, and the first that reads the feed without throwing wins.
        val manifest = UpdateOrigin.entries.firstNotNullOfOrNull { origin ->
            runCatching { feedPolicy.read(document, publicKey, origin, path) }.getOrNull()
        } ?: error("No valid signed launcher feed")
        // The directory name must match the signed version, so a renamed folder is rejected.
        require(version == manifest.version)
        manifest.minBootstrap?.let { minimum ->
            require(ChannelPolicy.compareVersions(builtInVersion, minimum) >= 0)
        }
        val artifact = requireNotNull(manifest.core)
        val jar = path.resolve(artifact.name)
        require(!Files.isSymbolicLink(jar))
        artifact.verify(jar)
        CoreCandidate(version, jar, artifact)
    }.getOrNull()

    /**
     * A missing counter counts as zero. Unparsable contents throw, which makes the version
     * ineligible.
     */
    private fun attempts(version: String): Int {
        val file = directory.resolve("core-start-$version")
        return if (Files.exists(file)) {
            Files.readString(file).trim().toInt()
        } else {
            0
        }
    }

    fun starting(version: String) {
        val destination = directory.resolve("core-start-$version")
        // Writing to a temp file and then moving it atomically means a reader never sees a
        // half-written counter. The finally block removes the temp file if the move fails.
        val temporary = Files.createTempFile(directory, ".start-", ".tmp")
        try {
            Files.writeString(temporary, (attempts(version) + 1).toString())
            Files.move(
                temporary,
                destination,
                ATOMIC_MOVE,
                REPLACE_EXISTING,
            )
        } finally {
            Files.deleteIfExists(temporary)
        }
    }

    fun healthy(version: String) {
        Files.writeString(
            directory.resolve("good-$version"),
            "healthy\n",
            CREATE,
            TRUNCATE_EXISTING,
        )
        Files.deleteIfExists(directory.resolve("core-start-$version"))
    }
}
