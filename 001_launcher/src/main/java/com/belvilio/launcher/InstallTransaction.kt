/*
 * Swaps a staged application jar and a new configuration into place as one step that can be
 * undone, using a journal file. commit backs up the current jar and config and records which of
 * them existed. It then moves the new files in. recover reads that journal, puts the backups back
 * and deletes any target that had not existed. commit calls recover first, so a journal left by an
 * interrupted run is rolled back before a new install starts.
 */
package com.belvilio.launcher

import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption

class InstallTransaction(private val root: Path) {
    private val jar = root.resolve("app/composeApp-all.jar")
    private val config = root.resolve("update-config.xml")
    private val journal = root.resolve("install.pending")
    private val oldJar = root.resolve("payload.previous.jar")
    private val oldConfig = root.resolve("config.previous.xml")

    /**
     * Without a journal this does nothing. The journal is deleted only after both restores
     * succeed, so a crash during recovery is retried on the next call.
     */
    fun recover() {
        if (!Files.exists(journal)) return
        val flags = Files.readString(journal)
        restore(oldJar, jar, flags.contains("jar=true"))
        restore(oldConfig, config, flags.contains("config=true"))
        Files.delete(journal)
    }

    fun commit(staged: Path, xml: String, afterJar: () -> Unit = {}) {
        recover()
        Files.createDirectories(jar.parent)
        val hadJar = Files.exists(jar)
        val hadConfig = Files.exists(config)
        if (hadJar) Files.copy(jar, oldJar, StandardCopyOption.REPLACE_EXISTING)
        if (hadConfig) Files.copy(config, oldConfig, StandardCopyOption.REPLACE_EXISTING)
        val nextConfig = root.resolve("config.pending.xml").also { Files.writeString(it, xml) }
        // The journal is written only after the backups and the pending config exist. Example: a
        // first install with no jar or config writes "jar=false\nconfig=false\n", so rollback
        // deletes both targets.
        atomicWrite(journal, "jar=$hadJar\nconfig=$hadConfig\n")
        try {
            Files.move(staged, jar, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            afterJar()
            Files.move(nextConfig, config, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            Files.delete(journal)
        } catch (error: Exception) {
            // A failed rollback is attached to the original error, so the caller still sees what
            // broke the install.
            try { recover() } catch (recovery: Exception) { error.addSuppressed(recovery) }
            throw error
        }
    }

    private fun restore(source: Path, target: Path, existed: Boolean) {
        // A target that did not exist before the install is removed, not restored.
        if (!existed) { Files.deleteIfExists(target); return }
        val restoring = root.resolve("${target.fileName}.restoring")
        // Copying to a side file and then moving it atomically keeps the target whole and leaves
        // the backup in place for a retry.
        Files.copy(source, restoring, StandardCopyOption.REPLACE_EXISTING)
        Files.move(restoring, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    }

    private fun atomicWrite(target: Path, text: String) {
        val temp = root.resolve("${target.fileName}.tmp")
        Files.writeString(temp, text)
        // The journal's contents are flushed to disk before the move makes the journal visible.
        FileChannel.open(temp, StandardOpenOption.WRITE).use { it.force(true) }
        Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    }

}
