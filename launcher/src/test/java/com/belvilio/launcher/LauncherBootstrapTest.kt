/*
 * Runs main with --diagnostic under a temporary user.home and checks what it prints, where it
 * places its data and that it gives back its update lock. user.home is set before each test and
 * restored after it, because main derives the data directory from it. System.out is redirected
 * only for the duration of the call.
 */
package com.belvilio.launcher

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Starts the bootstrap as main does, with the embedded core; the data dir is <user.home>/BelviLio. */
class LauncherBootstrapTest {
    @TempDir
    lateinit var home: Path

    /**
     * Read when the instance is built, before useTemporaryHome replaces it, so restoreHome can put
     * the real value back.
     */
    private val savedHome = System.getProperty("user.home")
    private val dataDir get() = home.resolve("BelviLio")

    @BeforeEach
    fun useTemporaryHome() {
        System.setProperty("user.home", home.toString())
    }

    @AfterEach
    fun restoreHome() {
        System.setProperty("user.home", savedHome)
    }

    private fun start(): String {
        val out = ByteArrayOutputStream()
        val previous = System.out
        // Autoflush makes everything main printed visible in the buffer once it returns.
        System.setOut(PrintStream(out, true))
        try {
            main(arrayOf("--diagnostic"))
        } finally {
            // Restoring in finally keeps later tests from writing into this buffer when main
            // throws.
            System.setOut(previous)
        }
        return out.toString()
    }

    @Test
    fun `--diagnostic runs the embedded core's checks and releases the lock`() {
        val output = start()
        assertTrue(output.startsWith("ZTune Updater Diagnostic Mode"), output)
        assertTrue(output.contains("PASS - Resolved app.dir: $dataDir"), output)
        assertTrue(output.contains("FAIL - Update ZIP exists"), output)
        // tryLock gets a lock only if main no longer holds one on the file.
        FileChannel.open(dataDir.resolve(".update-lock"), StandardOpenOption.WRITE).use { assertNotNull(it.tryLock()) }
        // The launcher-core directory must exist and be empty after the run; Files.list throws if
        // it is missing.
        assertFalse(Files.list(dataDir.resolve("launcher-core")).use { it.findAny().isPresent })
    }

    @Test
    fun `a development build without an override keeps its data apart from the release's`() {
        System.setProperty("app.environment", "development")
        try {
            // With app.environment set to development, the data directory becomes BelviLioDev
            // instead of BelviLio under the same home.
            assertTrue(start().contains("PASS - Resolved app.dir: ${home.resolve("BelviLioDev")}"))
        } finally {
            System.clearProperty("app.environment")
        }
    }

    @Test
    fun `a second start while the lock is held starts no core`() {
        Files.createDirectories(dataDir)
        FileChannel.open(dataDir.resolve(".update-lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE).use { channel ->
            channel.lock().use {
                assertEquals("", start())
            }
        }
        assertFalse(Files.exists(dataDir.resolve("launcher-core")))
    }
}
