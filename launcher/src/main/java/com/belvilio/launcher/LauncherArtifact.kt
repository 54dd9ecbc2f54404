/*
 * Describes a downloadable launcher file; verify throws IllegalArgumentException unless the path
 * is a regular file matching the expected size and SHA-256.
 */
package com.belvilio.launcher

import java.net.URI
import java.nio.file.Files
import java.nio.file.Path

data class LauncherArtifact(val name: String, val uri: URI, val size: Long, val sha256: String) {
    fun verify(path: Path) = require(Files.isRegularFile(path) && Files.size(path) == size && artifactSha256(path) == sha256) {
        "Launcher artifact failed size or SHA-256 verification"
    }
}
