package com.belvilio.launcher

internal class LauncherRetryAction(
    private val launcher: LauncherUI
) : () -> Unit {
    /**
     * Retrying reruns the whole launcher flow from the start.
     */
    override fun invoke() = launcher.runLauncherFlow()
}
