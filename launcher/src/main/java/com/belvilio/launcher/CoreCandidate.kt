/*
 * Pairs a core version with its verified jar path and matching artifact.
 */
package com.belvilio.launcher

import java.nio.file.Path

internal data class CoreCandidate(
    val version: String,
    val jar: Path,
    val artifact: LauncherArtifact,
)
