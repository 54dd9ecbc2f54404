/*
 * Callable action that hides the launcher's stage when invoked.
 */
package com.belvilio.launcher

internal class HideStageAction(
    private val launcher: LauncherUI
) : () -> Unit {
    override fun invoke() = launcher.stageRef.hide()
}
