/*
 * Exercises BootstrapCores over a temporary directory with one folder per staged core version,
 * using bootstrap version 1.0.0 as the floor. The tests stage folders and create core-start-,
 * good- and bad- marker files, either by hand or through starting and healthy. They then check
 * which version choose returns.
 */
package com.belvilio.launcher

import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class BootstrapCoresTest {
    @TempDir
    lateinit var directory: Path

    private val policy = ChannelPolicy("PRODUCTION")
    private val cores by lazy { BootstrapCores(directory, policy, TestReleases.keys.public, "1.0.0") }

    /** Stages a core the way CoreUpdate.stageVerifiedCore leaves it: the jar beside its signed feed. */
    private fun stage(version: String): Path {
        val folder = directory.resolve(version)
        // The signed feed names this version with a GitHub base and is written beside the core as
        // launcher-config.xml.
        val feed = TestReleases.launcherFeed(folder, LauncherFeedPolicy(policy).base(UpdateOrigin.GITHUB, version), version)
        Files.writeString(folder.resolve("launcher-config.xml"), feed)
        return folder
    }

    @Test
    fun `choose takes the newest core that verifies and is not older than the bootstrap`() {
        assertNull(cores.choose())
        stage("0.9.0")
        assertNull(cores.choose())
        stage("1.1.0")
        // 1.10.0 must win over 1.1.0 numerically; a string order would reverse them.
        stage("1.10.0")
        assertEquals("1.10.0", cores.choose()?.version)
        // Once the JAR is rewritten it no longer matches its signed feed, so choose falls back to
        // 1.1.0.
        Files.writeString(directory.resolve("1.10.0/launcher-core.jar"), "core 1.10.1")
        assertEquals("1.1.0", cores.choose()?.version)
        // The folder named 1.3.0 holds a feed for 1.2.0, and this mismatch keeps it from being
        // chosen.
        Files.move(stage("1.2.0"), directory.resolve("1.3.0"))
        assertEquals("1.1.0", cores.choose()?.version)
    }

    @Test
    fun `a core started twice without a healthy call is marked bad and skipped`() {
        stage("1.2.0")
        cores.starting("1.2.0")
        assertEquals("1.2.0", cores.choose()?.version)
        // A second start with no healthy call in between marks 1.2.0 bad. Deleting the start
        // marker afterwards does not bring it back.
        cores.starting("1.2.0")
        assertNull(cores.choose())
        assertTrue(Files.exists(directory.resolve("bad-1.2.0")))
        Files.delete(directory.resolve("core-start-1.2.0"))
        assertNull(cores.choose())
    }

    @Test
    fun `healthy writes good, and after a bad version only cores confirmed good or newer are chosen`() {
        stage("1.1.0")
        cores.starting("1.1.0")
        cores.healthy("1.1.0")
        assertTrue(Files.exists(directory.resolve("good-1.1.0")))
        assertFalse(Files.exists(directory.resolve("core-start-1.1.0")))
        stage("1.2.0")
        // This bad marker is for a version that was never staged. It still rules out the
        // unconfirmed 1.2.0, while the confirmed 1.1.0 stays eligible.
        Files.writeString(directory.resolve("bad-1.3.0"), "unhealthy\n")
        assertEquals("1.1.0", cores.choose()?.version)
        Files.delete(directory.resolve("good-1.1.0"))
        // Without good-1.1.0, neither core is confirmed, and both are older than the bad 1.3.0.
        assertNull(cores.choose())
        stage("1.4.0")
        // 1.4.0 is newer than the bad version, so it is chosen without a good marker.
        assertEquals("1.4.0", cores.choose()?.version)
    }
}
