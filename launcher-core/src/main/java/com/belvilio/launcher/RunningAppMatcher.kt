/*
 * Process predicate: true for any other process whose command line, with slashes turned to
 * backslashes, contains the jar name or path, ignoring case.
 */
package com.belvilio.launcher

internal class RunningAppMatcher(
    private val currentPid: Long,
    private val jarName: String,
    private val jarPath: String
) : (ProcessHandle) -> Boolean {
    override fun invoke(process: ProcessHandle): Boolean {
        if (process.pid() == currentPid) return false
        val commandLine = process.info().commandLine().orElse("").replace('/', '\\')
        return commandLine.contains(jarName, ignoreCase = true) ||
            commandLine.contains(jarPath, ignoreCase = true)
    }
}
