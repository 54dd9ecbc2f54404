package com.belvilio.stub

import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties
import java.util.concurrent.TimeUnit
import java.util.jar.JarFile
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.io.TempDir

/**
 * Starts the stand-in release hosts for each test and runs the packaged launcher against them as
 * the program starts: java with the two flags the stand-in prints, -jar launcher.jar, and a data
 * directory of its own in BELVILIO_APP_DIR.
 */
abstract class StandInTest {
    @TempDir
    lateinit var temp: Path

    lateinit var server: UpdateServer
    val dataDir: Path get() = temp.resolve("data")

    @BeforeEach
    fun startHosts() {
        server = UpdateServer(Files.createDirectories(temp.resolve("release-hosts"))).start()
    }

    @AfterEach
    fun stopHosts() = server.close()

    /**
     * Runs the launcher with only the given host names reachable and returns what it printed. The
     * run must end by itself, unless stopWhen is given: then it is stopped once that holds.
     */
    fun launch(hosts: List<String> = HOSTS, stopWhen: (() -> Boolean)? = null): String {
        val flags = server.launcherFlags(hosts, Files.createTempFile(temp, "hosts", ""))
        val output = Files.createTempFile(temp, "launcher", ".out")
        val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
        val process = ProcessBuilder(listOf(java) + flags + listOf("-jar", System.getProperty("launcher.jar")))
            .redirectErrorStream(true)
            .redirectOutput(output.toFile())
            .apply { environment()["BELVILIO_APP_DIR"] = dataDir.toString() }
            .start()
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(120)
        while (process.isAlive && System.nanoTime() < deadline && stopWhen?.invoke() != true) Thread.sleep(100)
        val stopped = process.isAlive
        process.destroyForcibly().waitFor()
        check(!stopped || stopWhen?.invoke() == true) { "The launcher did not finish:\n" + Files.readString(output) }
        return Files.readString(output)
    }

    fun updateLog(): String = dataDir.resolve("update.log").let { if (Files.exists(it)) Files.readString(it) else "" }

    fun downloads(): Int = Regex("Starting download to archive").findAll(updateLog()).count()

    fun installedVersion(): String? = JarFile(dataDir.resolve("app/composeApp-all.jar").toFile()).use { jar ->
        Properties().apply { jar.getInputStream(jar.getJarEntry("ztune-build.properties")).use(::load) }.getProperty("version")
    }
}
