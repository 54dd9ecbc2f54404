/*
 * Runs the launcher process against published releases to check first install, upgrade, no
 * download for a current version, repair of a damaged jar, and a newer core staged on one launch
 * and marked good after the next.
 */
package com.belvilio.stub

import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class UpdateJobsTest : StandInTest() {
    @Test
    fun `first run installs the published version, keeps its config and launches it`() {
        server.publishApp("1.0.0")
        val output = launch()
        assertTrue(output.contains("Stand-in app 1.0.0 started"), output)
        assertEquals("1.0.0", installedVersion())
        assertEquals(Files.readString(server.config(Source.GITHUB, "update-config.xml")), Files.readString(dataDir.resolve("update-config.xml")))
        assertFalse(Files.exists(dataDir.resolve("update.zip")))
    }

    @Test
    fun `a newer version is installed, the same version is launched without a download, a damaged one is repaired`() {
        server.publishApp("1.0.0")
        launch()
        server.publishApp("1.1.0")
        assertTrue(launch().contains("Stand-in app 1.1.0 started"))
        assertEquals("1.1.0", installedVersion())
        val downloads = downloads()
        assertTrue(launch().contains("Stand-in app 1.1.0 started"))
        assertEquals(downloads, downloads())
        val installed = dataDir.resolve("app/composeApp-all.jar")
        Files.write(installed, Files.readAllBytes(installed).also { it[it.size - 5000] = (it[it.size - 5000] + 1).toByte() })
        assertTrue(launch().contains("Stand-in app 1.1.0 started"))
        assertEquals(downloads + 1, downloads())
        assertArrayEquals(Files.readAllBytes(server.artifact(Source.GITHUB, "1.1.0", "composeApp-all.jar")), Files.readAllBytes(installed))
    }

    @Test
    fun `a newer core is staged, then started and marked good after a healthy launch`() {
        server.publishApp("1.0.0")
        server.publishCore(Path.of(System.getProperty("core.jar")), "1.1.0")
        launch()
        val cores = dataDir.resolve("launcher-core")
        assertTrue(Files.isRegularFile(cores.resolve("1.1.0/launcher-core.jar")))
        assertTrue(Files.isRegularFile(cores.resolve("1.1.0/launcher-config.xml")))
        assertFalse(Files.exists(cores.resolve("good-1.1.0")))
        assertTrue(launch().contains("Stand-in app 1.0.0 started"))
        assertTrue(Files.exists(cores.resolve("good-1.1.0")))
        assertFalse(Files.exists(cores.resolve("core-start-1.1.0")))
        assertTrue(Files.readString(dataDir.resolve("update-diagnostic.log")).contains("launcher.core.version=1.1.0"))
    }
}
