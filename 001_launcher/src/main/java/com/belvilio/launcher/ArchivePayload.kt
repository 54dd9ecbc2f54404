/*
 * Extracts the single payload file described by an update configuration from a zip archive into a
 * staging path, verifying it along the way. The entry is located by a path-derived name and
 * streamed once through an Adler32 checksum, a signature verifier and the output file. It is then
 * checked against the configuration's size, checksum and signature before the channel policy
 * receives the staged file and version. Any failure deletes the staged file and rethrows.
 */
package com.belvilio.launcher

import java.nio.file.Files
import java.nio.file.Path
import java.security.PublicKey
import java.util.Base64
import java.util.zip.Adler32
import java.util.zip.ZipFile
import org.update4j.Configuration
import org.update4j.util.FileUtils

object ArchivePayload {
    fun stage(
        policy: ChannelPolicy,
        config: Configuration,
        archive: Path,
        staged: Path,
        key: PublicKey,
    ) {
        // single() throws unless the configuration lists exactly one file.
        val file = config.files.single()
        // Example: C:\app\x.jar becomes files/C:/app/x.jar, and /opt/app/x.jar becomes
        // files/opt/app/x.jar.
        val expectedName =
            "files/" +
                file.path.toAbsolutePath().normalize().toString()
                    .replace('\\', '/')
                    .trimStart('/')
        try {
            ZipFile(archive.toFile()).use { zip ->
                val entries =
                    zip.entries().asSequence()
                        .filter { it.name.replace('\\', '/') == expectedName }
                        .toList()
                // Duplicate entries with the same normalized name are rejected, as is a missing
                // one.
                require(entries.size == 1) { "Archive must contain exactly one expected payload: $expectedName" }
                val entry = entries.single()
                require(entry.size == file.size) { "Archive payload size mismatch" }
                val checksum = Adler32()
                val signature = FileUtils.getSignature(key)
                signature.initVerify(key)
                var size = 0L
                zip.getInputStream(entry).use { input ->
                    Files.newOutputStream(staged).use { output ->
                        val buffer = ByteArray(1 shl 16)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            size += read
                            // Checked before writing, so the staged file never grows past the
                            // expected size.
                            require(size <= file.size) { "Archive payload exceeds expected size" }
                            checksum.update(buffer, 0, read)
                            signature.update(buffer, 0, read)
                            output.write(buffer, 0, read)
                        }
                    }
                }
                require(size == file.size && checksum.value == file.checksum) {
                    "Archive payload checksum mismatch"
                }
                require(signature.verify(Base64.getDecoder().decode(file.signature))) {
                    "Archive payload signature mismatch"
                }
            }
            policy.payloadVersion(staged, config.getResolvedProperty("version"))
        } catch (error: Exception) {
            Files.deleteIfExists(staged)
            throw error
        }
    }
}
