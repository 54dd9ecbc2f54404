/*
 * Stand-in for the application that the launcher installs and starts (composeApp-all.jar, main
 * class ui.MainKt): it prints which version started. The stand-in release hosts copy this class
 * into the jar they publish, beside the build identity it reads. The launcher starts it without
 * the Kotlin runtime, so it calls only the JDK.
 */
package ui

import java.util.Properties

fun main() {
    val identity = Properties()
    identity.load(Class.forName("ui.MainKt").getResourceAsStream("/ztune-build.properties"))
    System.out.println("Stand-in app " + identity.getProperty("version") + " started")
}
