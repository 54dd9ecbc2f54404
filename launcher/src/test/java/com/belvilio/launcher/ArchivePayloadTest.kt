/*
 * Checks that ArchivePayload.stage copies the app JAR out of an update archive to a staging path
 * only when it matches the signed configuration. Each mismatch must fail with its own message and
 * leave no staged file behind.
 */
package com.belvilio.launcher

import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ArchivePayloadTest {
    @TempDir
    lateinit var root: Path

    private val policy = ChannelPolicy("PRODUCTION")

    /** An archive laid out as update4j writes one: the payload under files/ and its absolute path. */
    private fun archive(payload: ByteArray): Path {
        val archive = root.resolve("update.zip")
        ZipOutputStream(Files.newOutputStream(archive)).use { zip ->
            zip.putNextEntry(ZipEntry("files/" + root.resolve("app/composeApp-all.jar").toString().trimStart('/')))
            zip.write(payload)
        }
        return archive
    }

    @Test
    fun `stage extracts the payload only when size, checksum and signature match`() {
        val jar = TestReleases.payloadJar(root.resolve("app/composeApp-all.jar"), "1.2.0")
        val payload = Files.readAllBytes(jar)
        val config = TestReleases.appConfig(jar, policy.releasePrefix + "v1.2.0/", "1.2.0")
        // Once the installed JAR is deleted, the staged copy can only come from the archive.
        Files.delete(jar)
        val staged = root.resolve("payload.pending.jar")
        val key = TestReleases.keys.public
        ArchivePayload.stage(policy, config, archive(payload), staged, key)
        assertEquals("1.2.0", policy.payloadVersion(staged))
        // Each case breaks one thing. An extra zero byte changes the size. A bumped byte at index
        // 10 keeps the size but changes the checksum. A key from otherKeys fails only the
        // signature.
        val failures = listOf(
            Triple(payload + 0, key, "Archive payload size mismatch"),
            Triple(payload.copyOf().also { it[10] = (it[10] + 1).toByte() }, key, "Archive payload checksum mismatch"),
            Triple(payload, TestReleases.otherKeys.public, "Archive payload signature mismatch"),
        )
        for ((bytes, verifyingKey, message) in failures) {
            val error = assertThrows(IllegalArgumentException::class.java) {
                ArchivePayload.stage(policy, config, archive(bytes), staged, verifyingKey)
            }
            assertEquals(message, error.message)
            // The first failing case runs while the earlier successful copy still exists at this
            // path, so a failed stage must also remove that copy.
            assertFalse(Files.exists(staged))
        }
    }
}
