/*
 * Limits the resolvable hosts to check fallback from GitHub to R2 to the own server, and with
 * none, use or rejection of the cached config.
 */
package com.belvilio.stub

import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SourceFallbackTest : StandInTest() {
    @Test
    fun `an unreachable source hands on to the next one, GitHub then R2 then the own server`() {
        server.publishApp("1.0.0")
        assertTrue(launch(HOSTS - RAW_HOST).contains("Stand-in app 1.0.0 started"))
        assertTrue(updateLog().contains("Using update source: https://$R2_HOST/"))
        server.publishApp("1.1.0")
        assertTrue(launch(listOf(SERVER_HOST)).contains("Stand-in app 1.1.0 started"))
        assertTrue(updateLog().contains("Using update source: https://$SERVER_HOST/"))
    }

    @Test
    fun `with every source unreachable the cached config is verified and used, and without one the window says so`() {
        val message = "Update failed: the update package could not be installed."
        launch(emptyList()) { updateLog().contains(message) }
        assertTrue(updateLog().contains("No cached verified update config available."))
        server.publishApp("1.0.0")
        launch()
        Files.delete(dataDir.resolve("update.log"))
        assertTrue(launch(emptyList()).contains("Stand-in app 1.0.0 started"))
        assertFalse(updateLog().contains("Update failed"), updateLog())
        val cache = dataDir.resolve("update-config.xml")
        Files.writeString(cache, Files.readString(cache).replace("ui.MainKt", "ui.OtherKt"))
        launch(emptyList())
        assertTrue(updateLog().contains("Rejected cached update config"))
    }
}
