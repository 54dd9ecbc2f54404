package com.belvilio.launcher

internal class LauncherRetryAction(
    private val launcher: LauncherUI
) : () -> Unit {
    /**
     * Retrying reruns the whole launcher flow from the start, on a thread of its own as start does,
     * so the window keeps answering while it runs.
     */
    override fun invoke() = Thread { launcher.runLauncherFlow() }.start()
}
