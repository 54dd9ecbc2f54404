/*
 * Holds the checked result of a launcher feed read by LauncherFeedPolicy.
 */
package com.belvilio.launcher

data class LauncherManifest(
    val version: String,
    val minBootstrap: String?,
    val installer: LauncherArtifact,
    val core: LauncherArtifact?,
)
