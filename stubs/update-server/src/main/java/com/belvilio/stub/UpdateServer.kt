/*
 * Stand-in for the launcher's release hosts (raw.githubusercontent.com, github.com,
 * release-assets.githubusercontent.com, the R2 host updates.ztune.example and the own update
 * server server.ztune.example), so the launcher's update, install, launch and core self-update
 * jobs can run on this machine. It is not the real service: it serves HTTPS on 127.0.0.1:443 from
 * a publish folder laid out as <folder>/<host>/<path>, answers Range requests with 206 and
 * redirects github.com release downloads to the release-assets host. publishApp and publishCore
 * write what the real release process would: the artifacts and the update4j configurations,
 * signed with the development key whose certificate the launcher carries. The launcher JVM
 * reaches it through -Djdk.net.hosts.file and -Djavax.net.ssl.trustStore alone.
 */
package com.belvilio.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.util.HexFormat
import java.util.Properties
import java.util.Random
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.io.path.createDirectories
import kotlin.io.path.writeBytes
import kotlin.io.path.writeText
import org.update4j.Configuration
import org.update4j.FileMetadata

const val RAW_HOST = "raw.githubusercontent.com"
const val GITHUB_HOST = "github.com"
const val ASSETS_HOST = "release-assets.githubusercontent.com"
const val R2_HOST = "updates.ztune.example"
const val SERVER_HOST = "server.ztune.example"
val HOSTS = listOf(RAW_HOST, GITHUB_HOST, ASSETS_HOST, R2_HOST, SERVER_HOST)

private const val REPOSITORY = "Zune_Tune_Pro"
private const val GITHUB_RELEASES = "/example-owner/$REPOSITORY/releases/download/"
private const val ASSET_PREFIX = "/github-production-release-asset/$REPOSITORY/"
private const val PASSWORD = "changeit"

/** One release source: where its configurations stand and where its release directories start. */
enum class Source(val configDirectory: String, val releasePrefix: String, val storedReleasePrefix: String) {
    GITHUB(
        "$RAW_HOST/example-owner/$REPOSITORY/main/",
        "https://$GITHUB_HOST$GITHUB_RELEASES",
        "$ASSETS_HOST$ASSET_PREFIX",
    ),
    R2("$R2_HOST/$REPOSITORY/", "https://$R2_HOST/$REPOSITORY/releases/download/", "$R2_HOST/$REPOSITORY/releases/download/"),
    SERVER(
        "$SERVER_HOST/updates/production/",
        "https://$SERVER_HOST/updates/production/releases/",
        "$SERVER_HOST/updates/production/releases/",
    ),
}

class UpdateServer(val folder: Path) : AutoCloseable {
    private val signer = loadStore("signing.p12").getKey("signing", PASSWORD.toCharArray()) as PrivateKey
    private var server: HttpsServer? = null

    /** The file a host serves at a path, e.g. config(GITHUB, "update-config.xml"). */
    fun config(source: Source, name: String): Path = folder.resolve(source.configDirectory + name)

    fun artifact(source: Source, version: String, name: String): Path =
        folder.resolve("${source.storedReleasePrefix}v$version/$name")

    /**
     * Publishes the stand-in application at version on all three sources. The jar holds ui.MainKt,
     * the build identity the launcher checks and padding random enough that the package stays
     * over the 1 MiB the launcher's diagnostics require; a smaller padding makes a package they
     * reject.
     */
    fun publishApp(version: String, padding: Int = 1_200_000) {
        val jar = buildApplicationJar(version, padding)
        for (source in Source.entries) {
            val target = artifact(source, version, "composeApp-all.jar")
            target.parent.createDirectories()
            target.writeBytes(jar)
            val config = Configuration.builder()
                .baseUri("${source.releasePrefix}v$version/")
                .basePath("\${app.dir}")
                .dynamicProperty("app.dir", folder.toAbsolutePath().toString())
                .property("channel", "PRODUCTION")
                .property("version", version)
                .property("default.launcher.main.class", "ui.MainKt")
                .file(FileMetadata.readFrom(target).uri("composeApp-all.jar").path("app/composeApp-all.jar").classpath())
                .signer(signer)
                .build()
            config(source, "update-config.xml").apply { parent.createDirectories() }.writeText(config.toString())
        }
    }

    /** Publishes a launcher core jar as version, with its signed launcher feed, on all three sources. */
    fun publishCore(coreJar: Path, version: String) {
        val installer = "ztune-$version.exe"
        for (source in Source.entries) {
            val core = artifact(source, version, "launcher-core.jar")
            core.parent.createDirectories()
            Files.copy(coreJar, core, StandardCopyOption.REPLACE_EXISTING)
            val setup = artifact(source, version, installer)
            setup.writeText("Stand-in installer of launcher $version\n")
            val feed = Configuration.builder()
                .baseUri("${source.releasePrefix}v$version/")
                .basePath("\${release.dir}")
                .dynamicProperty("release.dir", folder.toAbsolutePath().toString())
                .property("feed", "launcher")
                .property("channel", "PRODUCTION")
                .property("version", version)
                .property("sha256.$installer", sha256(setup))
                .property("sha256.launcher-core.jar", sha256(core))
                .file(FileMetadata.readFrom(setup).uri(installer).path(installer))
                .file(FileMetadata.readFrom(core).uri("launcher-core.jar").path("launcher-core.jar"))
                .signer(signer)
                .build()
            config(source, "launcher-config.xml").apply { parent.createDirectories() }.writeText(feed.toString())
        }
    }

    /**
     * Writes a hosts file mapping the given names to 127.0.0.1 and the trust store beside it, and
     * returns the two JVM flags that point the launcher at them. A name left out cannot be resolved.
     */
    fun launcherFlags(hosts: List<String> = HOSTS, hostsFile: Path = folder.resolve("hosts")): List<String> {
        hostsFile.writeText(if (hosts.isEmpty()) "" else "127.0.0.1 ${hosts.joinToString(" ")}\n")
        val trustStore = folder.resolve("truststore.jks")
        UpdateServer::class.java.getResourceAsStream("/keys/truststore.jks")!!.use { trustStore.writeBytes(it.readBytes()) }
        return listOf("-Djdk.net.hosts.file=${hostsFile.toAbsolutePath()}", "-Djavax.net.ssl.trustStore=${trustStore.toAbsolutePath()}")
    }

    fun start(): UpdateServer {
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(loadStore("tls.p12"), PASSWORD.toCharArray())
        val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { exchange -> exchange.use { serve(it) } }
            start()
        }
        return this
    }

    override fun close() {
        server?.stop(0)
    }

    private fun serve(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val path = exchange.requestURI.rawPath
        if (host == GITHUB_HOST && path.startsWith(GITHUB_RELEASES)) {
            exchange.responseHeaders.add("Location", "https://$ASSETS_HOST$ASSET_PREFIX${path.removePrefix(GITHUB_RELEASES)}")
            exchange.sendResponseHeaders(302, -1)
            return
        }
        val root = folder.resolve(host).toAbsolutePath().normalize()
        val file = root.resolve(path.removePrefix("/")).normalize()
        if (host !in HOSTS || !file.startsWith(root) || !Files.isRegularFile(file) || exchange.requestMethod != "GET") {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        val body = Files.readAllBytes(file)
        val range = Regex("bytes=([0-9]+)-([0-9]+)").matchEntire(exchange.requestHeaders.getFirst("Range").orEmpty())
        if (range == null) {
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.write(body)
            return
        }
        val first = range.groupValues[1].toInt()
        val last = minOf(range.groupValues[2].toInt(), body.size - 1)
        if (first > last) {
            exchange.responseHeaders.add("Content-Range", "bytes */${body.size}")
            exchange.sendResponseHeaders(416, -1)
            return
        }
        exchange.responseHeaders.add("Content-Range", "bytes $first-$last/${body.size}")
        exchange.sendResponseHeaders(206, (last - first + 1).toLong())
        exchange.responseBody.write(body, first, last - first + 1)
    }

    private fun buildApplicationJar(version: String, padding: Int): ByteArray {
        val bytes = ByteArrayOutputStream()
        JarOutputStream(bytes).use { jar ->
            jar.putNextEntry(JarEntry("ui/MainKt.class"))
            UpdateServer::class.java.getResourceAsStream("/ui/MainKt.class")!!.use { it.transferTo(jar) }
            jar.putNextEntry(JarEntry("ztune-build.properties"))
            Properties().apply {
                setProperty("channel", "PRODUCTION")
                setProperty("version", version)
            }.store(jar, "Stand-in application build identity")
            val noise = ByteArray(padding).also { Random(version.hashCode().toLong()).nextBytes(it) }
            jar.putNextEntry(JarEntry("padding.bin").apply {
                method = ZipEntry.STORED
                size = noise.size.toLong()
                crc = CRC32().apply { update(noise) }.value
            })
            jar.write(noise)
        }
        return bytes.toByteArray()
    }

    private fun sha256(file: Path): String =
        HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)))

    private fun loadStore(name: String): KeyStore = KeyStore.getInstance("PKCS12").apply {
        UpdateServer::class.java.getResourceAsStream("/keys/$name")!!.use { load(it, PASSWORD.toCharArray()) }
    }
}

/**
 * Usage: update-server <folder> <app version> [<core jar> <core version>]. Publishes into the
 * folder, prints the launcher's JVM flags and serves until stopped.
 */
fun main(args: Array<String>) {
    require(args.size == 2 || args.size == 4) { "Usage: update-server <folder> <app version> [<core jar> <core version>]" }
    val server = UpdateServer(Path.of(args[0]).toAbsolutePath())
    server.folder.createDirectories()
    server.publishApp(args[1])
    if (args.size == 4) server.publishCore(Path.of(args[2]), args[3])
    server.start()
    println("Release hosts stand-in serving ${server.folder} on https://127.0.0.1:443")
    println("Start the launcher with: java ${server.launcherFlags().joinToString(" ")} -jar launcher/target/launcher.jar")
}
