package com.belvilio.launcher

import javafx.application.Application

/**
 * Starts the launcher UI, or runs the self-checks when `--diagnostic` is passed.
 */
fun main(args: Array<String>) {
    // The flag may appear anywhere in any letter case. Returning here means JavaFX is never
    // started in diagnostic mode.
    if (args.any { it.equals("--diagnostic", ignoreCase = true) }) {
        runDiagnosticMode()
        return
    }
    Application.launch(LauncherUI::class.java, *args)
}
