/*
 * Tells which build environment runs, from the app.environment system property: "development",
 * "partner" (the partner build), or unset for production.
 */
package data.remote

object AppEnvironment {
    private fun current(): String? = System.getProperty("app.environment")

    fun isDevelopment(): Boolean = current() == "development"

    fun isElgendy(): Boolean = current() == "partner"
}
