/*
 * Copies one entry of the src tree to the same relative place under dst, overwriting existing
 * files; the entry's parent directory must be copied first.
 */
package com.belvilio.launcher

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

internal class BackupCopyAction(
    private val src: Path,
    private val dst: Path
) : (Path) -> Unit {
    override fun invoke(p: Path) {
        val rel = src.relativize(p)
        val target = dst.resolve(rel)
        if (Files.isDirectory(p)) {
            Files.createDirectories(target)
        } else {
            Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING)
        }
    }
}
