/*
 * Extracts the single file described by an update4j Configuration from a zip into a staging path,
 * checking size, Adler32 checksum and signature while copying. It then passes the staged file and
 * the configuration's version property to the channel policy. Any exception deletes the staged
 * file and rethrows the original error.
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

internal object ArchivePayload {

    fun stage(policy: ChannelPolicy, config: Configuration, archive: Path, staged: Path, key: PublicKey) {
        try {
            // single() throws unless the configuration lists exactly one file.
            val file = config.files.single()
            // The entry name mirrors the target's absolute path: C:\App\zt.jar becomes
            // files/C:/App/zt.jar, and /opt/zt/app.jar becomes files/opt/zt/app.jar.
            val expected =
                "files/" + file.path.toAbsolutePath().normalize().toString().replace('\\', '/').trimStart('/')
            ZipFile(archive.toFile()).use { zip ->
                val matches = zip.entries().iterator().asSequence()
                    .filter { it.name.replace('\\', '/') == expected }
                    .toList()
                // Rejects both a missing entry and duplicate entries under the same name.
                require(matches.size == 1) { "Archive must contain exactly one expected payload: $expected" }
                val entry = matches.single()
                // The declared entry size is compared before reading, and an unknown size of -1
                // fails here.
                require(entry.size == file.size) { "Archive payload size mismatch" }
                val checksum = Adler32()
                val signature = FileUtils.getSignature(key)
                signature.initVerify(key)
                var total = 0L
                zip.getInputStream(entry).use { input ->
                    Files.newOutputStream(staged).use { output ->
                        val buffer = ByteArray(65536)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            total += read
                            // Checked on every chunk before it is written, so an overlong stream
                            // stops without writing past the expected size.
                            require(total <= file.size) { "Archive payload exceeds expected size" }
                            checksum.update(buffer, 0, read)
                            // The checksum and signature consume exactly the bytes written to the
                            // staged file.
                            signature.update(buffer, 0, read)
                            output.write(buffer, 0, read)
                        }
                    }
                }
                // The total is checked again because the stream may end short of the expected
                // size.
                require(total == file.size && checksum.value == file.checksum) { "Archive payload checksum mismatch" }
                require(signature.verify(Base64.getDecoder().decode(file.signature))) {
                    "Archive payload signature mismatch"
                }
            }
            // Runs only after every check passes, and its failure also deletes the staged file.
            policy.payloadVersion(staged, config.getResolvedProperty("version"))
        } catch (error: Exception) {
            Files.deleteIfExists(staged)
            throw error
        }
    }
}
