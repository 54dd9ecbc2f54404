/*
 * Runs the launcher's main in this JVM against the local release hosts with an unpadded jar, so
 * the pre-install diagnostic fails, and drives the resulting dialog on the JavaFX thread. onFx
 * retries while Platform.runLater still throws because the toolkit has not started. dialog and
 * awaitDialog poll the open windows for a failure dialog other than the one already seen. press
 * fires a button by its text. The second test closes the hosts and holds the retry's connections
 * unanswered on port 443 while checking that the window stays responsive.
 */
package com.belvilio.stub

import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import javafx.application.Platform
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.stage.Stage
import javafx.stage.Window
import kotlin.concurrent.thread
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

private fun <T> onFx(action: () -> T): T {
    val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60)
    while (true) {
        try {
            return FutureTask(action).also(Platform::runLater).get(10, TimeUnit.SECONDS)
        } catch (notStarted: IllegalStateException) {
            check(System.nanoTime() < deadline) { "JavaFX did not start" }
            Thread.sleep(100)
        }
    }
}

private fun dialog(previous: Stage?): Stage? =
    onFx { Window.getWindows().filterIsInstance<Stage>().firstOrNull { it.title == "Z TUNE Update Failed" && it !== previous } }

private fun awaitDialog(previous: Stage?): Stage {
    val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60)
    while (System.nanoTime() < deadline) {
        dialog(previous)?.let { return it }
        Thread.sleep(100)
    }
    error("No install error dialog")
}

private fun press(dialog: Stage, text: String) = Platform.runLater {
    dialog.scene.root.lookupAll(".button").filterIsInstance<Button>().single { it.text == text }.fire()
}

/**
 * Runs the launcher in this JVM (its own fork), so the test can read and press the dialog. The JVM
 * flags come from the surefire argLine; the data dir is <user.home>/BelviLio.
 */
class InstallErrorDialogTest {
    @TempDir
    lateinit var temp: Path

    @Test
    fun `a failing pre-install diagnostic opens the dialog, Retry runs the flow again and Skip Update closes the window`() {
        UpdateServer(Files.createDirectories(temp.resolve("release-hosts"))).start().use { server ->
            server.launcherFlags(hostsFile = Path.of(System.getProperty("jdk.net.hosts.file")))
            server.publishApp("1.0.0", padding = 0)
            System.setProperty("user.home", temp.toString())
            val launcher = thread { com.belvilio.launcher.main(emptyArray()) }
            val first = awaitDialog(null)
            val texts = onFx { first.scene.root.lookupAll(".label").filterIsInstance<Label>().map { it.text } }
            assertTrue("Error Code: ERR_PKG_CORRUPTED" in texts, texts.toString())
            assertTrue(texts.any { it.startsWith("Update package is corrupted or incomplete") }, texts.toString())
            assertTrue("Re-download the update - the file was corrupted during download" in texts, texts.toString())
            press(first, "Retry")
            val second = awaitDialog(first)
            val log = Files.readString(temp.resolve("BelviLio/update-diagnostic.log"))
            assertEquals(2, Regex("Error Code {4}: ERR_PKG_CORRUPTED").findAll(log).count())
            press(second, "Skip Update")
            launcher.join(TimeUnit.SECONDS.toMillis(30))
            assertFalse(launcher.isAlive)
        }
    }
}

/** Like InstallErrorDialogTest, in a JVM of its own, but the release hosts go away before Retry. */
class InstallErrorRetryTest {
    @TempDir
    lateinit var temp: Path

    @Test
    fun `a Retry that fails for another reason keeps the window responsive and shows the new failure, not the old dialog`() {
        val server = UpdateServer(Files.createDirectories(temp.resolve("release-hosts"))).start()
        server.launcherFlags(hostsFile = Path.of(System.getProperty("jdk.net.hosts.file")))
        server.publishApp("1.0.0", padding = 0)
        System.setProperty("user.home", temp.toString())
        val launcher = thread { com.belvilio.launcher.main(emptyArray()) }
        val first = awaitDialog(null)
        val window = onFx { Window.getWindows().filterIsInstance<Stage>().single { it.title == "ZTune Updater" } }
        val status = { onFx { window.scene.root.lookupAll(".label").filterIsInstance<Label>().single().text } }
        server.close()
        // Takes the retry's connections and answers none, so the retried flow waits on the network.
        val silent = ServerSocket(443, 50, InetAddress.getByName("127.0.0.1"))
        val held = CopyOnWriteArrayList<Socket>()
        thread(isDaemon = true) { runCatching { while (true) held += silent.accept() } }
        press(first, "Retry")
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60)
        while (held.isEmpty()) {
            check(System.nanoTime() < deadline) { "The retry opened no connection" }
            Thread.sleep(100)
        }
        // The window answers while the retried flow waits.
        assertTrue(onFx { window.isShowing })
        silent.close()
        held.forEach(Socket::close)
        while (!status().startsWith("Update failed") && dialog(first) == null && System.nanoTime() < deadline) Thread.sleep(100)
        assertNull(dialog(first))
        assertTrue(status().startsWith("Update failed: "), status())
        onFx { window.close() }
        launcher.join(TimeUnit.SECONDS.toMillis(30))
        assertFalse(launcher.isAlive)
    }
}
