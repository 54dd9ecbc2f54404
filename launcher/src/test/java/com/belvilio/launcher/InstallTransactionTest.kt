/*
 * Exercises InstallTransaction, which puts a staged jar and a config text in place under a root as
 * one unit and uses install.pending to undo a half-finished commit. The optional lambda passed to
 * commit runs between the two moves, so throwing from it simulates a failure there. Each test
 * writes its staged jar to payload.pending.jar under the temporary root.
 */
package com.belvilio.launcher

import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class InstallTransactionTest {
    @TempDir
    lateinit var root: Path

    private val jar get() = root.resolve("app/composeApp-all.jar")
    private val config get() = root.resolve("update-config.xml")

    private fun staged(text: String): Path = Files.writeString(root.resolve("payload.pending.jar"), text)

    @Test
    fun `commit replaces the jar and config, and a failure between the moves rolls both back`() {
        InstallTransaction(root).commit(staged("jar 1"), "config 1")
        assertEquals("jar 1", Files.readString(jar))
        assertEquals("config 1", Files.readString(config))
        assertFalse(Files.exists(root.resolve("install.pending")))
        assertThrows(IllegalStateException::class.java) {
            // error() throws IllegalStateException; commit lets it out only after restoring the
            // previous jar and config.
            InstallTransaction(root).commit(staged("jar 2"), "config 2") { error("disk removed") }
        }
        assertEquals("jar 1", Files.readString(jar))
        assertEquals("config 1", Files.readString(config))
        // With no earlier files, rolling back removes the new ones, so a failed first install
        // leaves neither the jar nor the config.
        Files.delete(jar)
        Files.delete(config)
        assertThrows(IllegalStateException::class.java) {
            InstallTransaction(root).commit(staged("jar 3"), "config 3") { error("disk removed") }
        }
        assertFalse(Files.exists(jar))
        assertFalse(Files.exists(config))
    }

    @Test
    fun `recover restores the previous files after a commit interrupted between the moves`() {
        InstallTransaction(root).commit(staged("jar 1"), "config 1")
        // An Error is not caught by commit, so the journal stays as after a crash.
        assertThrows(OutOfMemoryError::class.java) {
            InstallTransaction(root).commit(staged("jar 2"), "config 2") { throw OutOfMemoryError() }
        }
        // The jar is already the new one, which is the state a crash between the moves would
        // leave.
        assertEquals("jar 2", Files.readString(jar))
        InstallTransaction(root).recover()
        assertEquals("jar 1", Files.readString(jar))
        assertEquals("config 1", Files.readString(config))
        assertFalse(Files.exists(root.resolve("install.pending")))
    }
}
