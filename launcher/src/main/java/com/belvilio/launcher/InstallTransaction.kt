/*
 * Swaps an installed jar and update config under a root directory as a transaction that can be
 * undone after a crash. Before touching the live files, commit and replacePayload copy existing
 * ones aside and then durably write the journal. If a step fails, or a later call finds the
 * journal, recover restores the copies, or deletes files that did not exist before. Each public
 * method calls recover first, so an earlier interrupted install is undone before new work starts.
 * Deleting the journal is the point at which the install counts as done.
 */
package com.belvilio.launcher

import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption

internal class InstallTransaction(private val root: Path) {
    private val jar = root.resolve("app/composeApp-all.jar")
    private val config = root.resolve("update-config.xml")
    private val journal = root.resolve("install.pending")
    private val oldJar = root.resolve("payload.previous.jar")
    private val oldConfig = root.resolve("config.previous.xml")
    // The journal records which files existed before the install; a leftover journal means an interrupted install to roll back.
    fun recover() {
        if (!Files.exists(journal)) return
        val flags = Files.readString(journal)
        restore(oldJar, jar, flags.contains("jar=true"))
        restore(oldConfig, config, flags.contains("config=true"))
        Files.delete(journal)
    }
    /**
     * afterJar runs between the jar move and the config move; if it throws, both files are rolled
     * back. For example, with no prior config, the journal says config=false, so recovery deletes
     * the newly moved config.
     */
    fun commit(staged: Path, xml: String, afterJar: () -> Unit = {}) {
        recover()
        Files.createDirectories(jar.parent)
        val hadJar = Files.exists(jar); val hadConfig = Files.exists(config)
        if (hadJar) Files.copy(jar, oldJar, StandardCopyOption.REPLACE_EXISTING)
        if (hadConfig) Files.copy(config, oldConfig, StandardCopyOption.REPLACE_EXISTING)
        val nextConfig = root.resolve("config.pending.xml")
        Files.writeString(nextConfig, xml)
        // The journal is written only after the backups and the pending config exist, so recovery
        // never restores from a backup that is missing.
        atomicWrite(journal, "jar=$hadJar\nconfig=$hadConfig\n")
        try {
            Files.move(staged, jar, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            afterJar()
            Files.move(nextConfig, config, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            Files.delete(journal)
        } catch (error: Exception) { try { recover() } catch (recovery: Exception) { error.addSuppressed(recovery) }; throw error }
    }
    /**
     * This rescue path swaps only the jar, and a throwing check restores the previous jar. The
     * config is still backed up because recover acts on both flags.
     */
    fun replacePayload(staged: Path, check: () -> Unit) {
        recover(); require(Files.isRegularFile(jar)) { "Rescue requires an installed payload" }
        Files.copy(jar, oldJar, StandardCopyOption.REPLACE_EXISTING)
        val hadConfig = Files.exists(config)
        if (hadConfig) Files.copy(config, oldConfig, StandardCopyOption.REPLACE_EXISTING)
        atomicWrite(journal, "jar=true\nconfig=$hadConfig\n")
        try {
            Files.move(staged, jar, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            check(); Files.delete(journal)
        } catch (error: Exception) { try { recover() } catch (recovery: Exception) { error.addSuppressed(recovery) }; throw error }
    }
    private fun restore(source: Path, target: Path, existed: Boolean) {
        if (!existed) { Files.deleteIfExists(target); return }
        // Copying to a temp file and renaming means the target is never left half-written. Keeping
        // the backup lets recovery run again if it is interrupted.
        val restoring = root.resolve("${target.fileName}.restoring")
        Files.copy(source, restoring, StandardCopyOption.REPLACE_EXISTING)
        Files.move(restoring, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    }
    private fun atomicWrite(target: Path, text: String) {
        val temp = root.resolve("${target.fileName}.tmp")
        Files.writeString(temp, text)
        // The data is forced to disk before the rename, so a visible journal always has complete
        // contents.
        FileChannel.open(temp, StandardOpenOption.WRITE).use { it.force(true) }
        Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    }
}
