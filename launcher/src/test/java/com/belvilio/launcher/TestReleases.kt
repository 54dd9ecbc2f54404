/*
 * Builds signed update4j documents and payload jars for the launcher tests. keys signs by default,
 * and its public key is the one tests hand to the readers; otherKeys signs documents that key does
 * not verify. appConfig and launcherFeed describe files through FileMetadata.readFrom, so the
 * payload files must be on disk before the document describing them is built.
 */
package com.belvilio.launcher

import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.util.Properties
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import org.update4j.Configuration
import org.update4j.FileMetadata

/** Signed update4j documents and payload jars for the tests, made with update4j's own builder. */
object TestReleases {
    /**
     * Both pairs are made once, when the object initialises, and shared by every test in the JVM.
     */
    val keys: KeyPair = generateKeys()
    val otherKeys: KeyPair = generateKeys()

    private fun generateKeys() = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()

    /** A jar whose build identity names channel and version, as ChannelPolicy.payloadVersion reads it. */
    fun payloadJar(target: Path, version: String, channel: String = "PRODUCTION"): Path {
        // Creating the parent lets callers pass paths under a fresh temporary root.
        Files.createDirectories(target.parent)
        val bytes = ByteArrayOutputStream()
        JarOutputStream(bytes).use { jar ->
            jar.putNextEntry(JarEntry("ztune-build.properties"))
            Properties().apply {
                setProperty("channel", channel)
                setProperty("version", version)
            }.store(jar, null)
        }
        // Files.write replaces an existing file, which lets a test swap a payload for one naming
        // another channel.
        return Files.write(target, bytes.toByteArray())
    }

    /** An application config with one classpath jar installed at app/composeApp-all.jar. */
    fun appConfig(
        jar: Path,
        base: String,
        version: String,
        channel: String = "PRODUCTION",
        keys: KeyPair = this.keys,
    ): Configuration = Configuration.builder()
        .baseUri(base)
        .basePath("\${app.dir}")
        .dynamicProperty("app.dir", jar.parent.parent.toString())
        .property("channel", channel)
        .property("version", version)
        .property("default.launcher.main.class", "ui.MainKt")
        .file(FileMetadata.readFrom(jar).uri("composeApp-all.jar").path("app/composeApp-all.jar").classpath())
        .signer(keys.private)
        .build()

    /**
     * Writes directory/launcher-core.jar and the installer, and returns a signed launcher feed for
     * them at base.
     */
    fun launcherFeed(directory: Path, base: String, version: String, feed: String = "launcher"): String {
        Files.createDirectories(directory)
        // Contents include the version, so each version's files and hashes differ.
        val core = Files.writeString(directory.resolve("launcher-core.jar"), "core $version")
        val installer = Files.writeString(directory.resolve("ztune-$version.exe"), "installer $version")
        // Besides update4j's own file entries, the feed repeats each file's hash as a
        // sha256.<name> property; feed="app" produces the document LauncherFeedPolicy refuses as
        // "Not a launcher feed".
        return Configuration.builder()
            .baseUri(base)
            .basePath("\${release.dir}")
            .dynamicProperty("release.dir", directory.toString())
            .property("feed", feed)
            .property("channel", "PRODUCTION")
            .property("version", version)
            .property("sha256.launcher-core.jar", artifactSha256(core))
            .property("sha256.ztune-$version.exe", artifactSha256(installer))
            .file(FileMetadata.readFrom(installer).uri("ztune-$version.exe").path("ztune-$version.exe"))
            .file(FileMetadata.readFrom(core).uri("launcher-core.jar").path("launcher-core.jar"))
            .signer(keys.private)
            .build()
            .toString()
    }
}
