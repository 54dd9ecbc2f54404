/*
 * Alters a signed 1.1.0 config or jar and checks that 1.0.0 stays installed and started, and that
 * a bad payload is not downloaded again.
 */
package com.belvilio.stub

import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class TamperedReleaseTest : StandInTest() {
    @Test
    fun `a config with a bad signature is refused and the installed version launched`() {
        server.publishApp("1.0.0")
        launch()
        server.publishApp("1.1.0")
        val config = server.config(Source.GITHUB, "update-config.xml")
        Files.writeString(config, Files.readString(config).replace("ui.MainKt", "ui.OtherKt"))
        assertTrue(launch().contains("Stand-in app 1.0.0 started"))
        assertEquals("1.0.0", installedVersion())
        assertTrue(updateLog().contains("exceptionClass=SecurityException"))
    }

    @Test
    fun `a payload failing its checksum is refused and its config not retried for twelve hours`() {
        server.publishApp("1.0.0")
        launch()
        server.publishApp("1.1.0")
        val jar = server.artifact(Source.GITHUB, "1.1.0", "composeApp-all.jar")
        Files.write(jar, Files.readAllBytes(jar).also { it[it.size - 5000] = (it[it.size - 5000] + 1).toByte() })
        assertTrue(launch().contains("Stand-in app 1.0.0 started"))
        assertEquals("1.0.0", installedVersion())
        assertTrue(Files.readString(dataDir.resolve("update-backoff.properties")).contains("configHash="))
        val downloads = downloads()
        assertTrue(launch().contains("Stand-in app 1.0.0 started"))
        assertEquals(downloads, downloads())
        assertTrue(Files.readString(dataDir.resolve("update-diagnostic.log")).contains("Skipping update retry for known-bad config"))
    }
}
