/*
 * Validates three-part core version strings and finds the highest version named by a bad- entry in
 * a directory.
 */
package com.belvilio.launcher

import java.nio.file.Files
import java.nio.file.Path

/**
 * Each part is 0 or one to nine digits with no leading zero, so 1.02.0 fails.
 */
private val coreVersionPattern = Regex("(?:0|[1-9][0-9]{0,8})(?:[.](?:0|[1-9][0-9]{0,8})){2}")

internal fun isCoreVersion(value: String): Boolean = coreVersionPattern.matches(value)

internal fun latestBadCoreVersion(directory: Path): String? =
    Files.list(directory).use { children ->
        children
            .map { it.fileName.toString() }
            .filter { it.startsWith("bad-") }
            .map { it.removePrefix("bad-") }
            .filter(::isCoreVersion)
            .toList()
            .maxWithOrNull(ChannelPolicy::compareVersions)
    }
