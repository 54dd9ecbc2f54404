/*
 * Entry point that hands all arguments to LauncherBootstrap.start.
 */
package com.belvilio.launcher

fun main(args: Array<String>) {
    LauncherBootstrap.start(args)
}
