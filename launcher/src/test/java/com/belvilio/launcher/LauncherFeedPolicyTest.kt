/*
 * Checks that LauncherFeedPolicy reads a signed launcher feed only under the origin whose base it
 * was built for and only when it is marked as a launcher feed. It also checks that base refuses a
 * version carrying path segments.
 */
package com.belvilio.launcher

import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class LauncherFeedPolicyTest {
    @TempDir
    lateinit var root: Path

    private val feeds = LauncherFeedPolicy(ChannelPolicy("PRODUCTION"))

    @Test
    fun `read returns the signed manifest for its origin and refuses anything else`() {
        // The feed is signed against this R2 base, so reading it under another origin expects a
        // different base.
        val base = feeds.base(UpdateOrigin.R2, "1.4.0")
        val feed = TestReleases.launcherFeed(root, base, "1.4.0")
        val manifest = feeds.read(feed, TestReleases.keys.public, UpdateOrigin.R2, root)
        assertEquals("1.4.0", manifest.version)
        assertEquals("ztune-1.4.0.exe", manifest.installer.name)
        // core is not null for this feed, and verify is handed the launcher-core.jar that
        // launcherFeed wrote into root.
        manifest.core!!.verify(root.resolve("launcher-core.jar"))
        val key = TestReleases.keys.public
        assertEquals("Wrong launcher release base", assertThrows(IllegalArgumentException::class.java) {
            feeds.read(feed, key, UpdateOrigin.GITHUB, root)
        }.message)
        assertEquals("Not a launcher feed", assertThrows(IllegalArgumentException::class.java) {
            feeds.read(TestReleases.launcherFeed(root, base, "1.4.0", feed = "app"), key, UpdateOrigin.R2, root)
        }.message)
        // A version such as "1.2.3/../x" could climb out of its release directory, so base refuses
        // it.
        assertThrows(IllegalArgumentException::class.java) { feeds.base(UpdateOrigin.SERVER, "1.2.3/../x") }
    }
}
