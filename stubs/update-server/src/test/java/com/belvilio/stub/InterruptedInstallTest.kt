/*
 * Fakes an install stopped after a 1.1.0 jar was moved in; the next launch must restore the 1.0.0
 * jar and config and drop install.pending.
 */
package com.belvilio.stub

import java.nio.file.Files
import java.nio.file.StandardCopyOption.REPLACE_EXISTING
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class InterruptedInstallTest : StandInTest() {
    @Test
    fun `an install stopped between the jar and the config move is undone on the next start`() {
        server.publishApp("1.0.0")
        launch()
        val jar = dataDir.resolve("app/composeApp-all.jar")
        val config = dataDir.resolve("update-config.xml")
        val installedConfig = Files.readString(config)
        // What InstallTransaction.commit leaves when stopped after moving a 1.1.0 jar in: the
        // backups, the pending config and the journal of what existed before.
        val newer = UpdateServer(Files.createDirectories(temp.resolve("newer")))
        newer.publishApp("1.1.0")
        Files.copy(jar, dataDir.resolve("payload.previous.jar"))
        Files.copy(config, dataDir.resolve("config.previous.xml"))
        Files.copy(newer.config(Source.GITHUB, "update-config.xml"), dataDir.resolve("config.pending.xml"))
        Files.writeString(dataDir.resolve("install.pending"), "jar=true\nconfig=true\n")
        Files.copy(newer.artifact(Source.GITHUB, "1.1.0", "composeApp-all.jar"), jar, REPLACE_EXISTING)
        assertTrue(launch().contains("Stand-in app 1.0.0 started"))
        assertEquals("1.0.0", installedVersion())
        assertEquals(installedConfig, Files.readString(config))
        assertFalse(Files.exists(dataDir.resolve("install.pending")))
    }
}
