/*
 * Decides which update URLs, redirect hops, signed configuration documents and installed payloads
 * belong to one release channel, failing with IllegalArgumentException from require on anything
 * else. Downloads start in open, openServer or openServerArtifact, and the first two pass through
 * openValidated, which follows redirects by hand and re-checks every hop before connecting.
 * Fetched XML then goes to read or readServer, which parse it with hardened settings, load it
 * through update4j Configuration.read with the public key, and pin channel, version, base URI,
 * entry point and the single JAR. claimDirectory binds an install root to one channel, and
 * compareVersions orders the version strings all of these checks rely on.
 */
package com.belvilio.launcher

import java.io.EOFException
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.io.StringReader
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URLClassLoader
import java.net.UnknownHostException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.security.PublicKey
import java.util.Locale
import java.util.Properties
import java.util.jar.JarFile
import javax.net.ssl.SSLException
import javax.xml.parsers.DocumentBuilderFactory
import org.update4j.Configuration
import org.xml.sax.InputSource

/**
 * Every URL is derived from channel at construction and all fields are vals, so one instance can
 * serve many downloads.
 */
class ChannelPolicy(
    val channel: String,
) {
    init {
        // Only these exact names pass; lowercase variants such as production fail construction.
        require(
            channel in
                setOf(
                    "PRODUCTION",
                    "DEVELOPMENT",
                    "PARTNER",
                ),
        )
    }

    val repository = if (channel == "PRODUCTION") "Zune_Tune_Pro" else if (channel == "PARTNER") "ZTune_Partner" else "ZTune_Dev"
    val configUrl =
        "https://raw.githubusercontent.com/example-owner/$repository/main/update-config.xml"
    val releasePrefix =
        "https://github.com/example-owner/$repository/releases/download/"
    val r2Host = if (channel == "PRODUCTION") "updates.ztune.example" else if (channel == "PARTNER") "updates-partner.ztune.example" else "updates-dev.ztune.example"
    val configUrlR2 = "https://$r2Host/$repository/update-config.xml"
    val releasePrefixR2 = "https://$r2Host/$repository/releases/download/"
    /**
     * Applied to the part after releasePrefixServer: a plain three-part version directory plus the
     * app JAR, e.g. v1.2.3/composeApp-all.jar; v1.2.3-rc1 is rejected here though validateArtifact
     * accepts it.
     */
    private val serverJarPath = Regex("v[0-9]+[.][0-9]+[.][0-9]+/composeApp-all[.]jar")

    val serverRoot: String
        get() {
            // Reading this, or configUrlServer and releasePrefixServer, throws on any channel
            // other than PRODUCTION.
            require(channel == "PRODUCTION") { "Server update channel differs from build" }
            val base = URI("https://server.ztune.example".trimEnd('/'))
            // The base must be a bare https origin with no port, path, credentials, query or
            // fragment, so the result is always the origin followed by /updates/production.
            require(
                base.scheme == "https" && base.host != null && base.port == -1 &&
                    base.rawPath.isEmpty() && base.rawUserInfo == null &&
                    base.rawQuery == null && base.rawFragment == null,
            )
            return "$base/updates/${channel.lowercase(Locale.ROOT)}"
        }

    val configUrlServer get() = serverRoot + "/update-config.xml"
    val releasePrefixServer get() = serverRoot + "/releases/"

    /**
     * The same rule checks every hop: metadata must equal configUrlServer exactly, and artifacts
     * must sit under releasePrefixServer and match serverJarPath, so a redirect that leaves that
     * layout fails.
     */
    fun openServer(
        uri: URI,
        metadata: Boolean = false,
    ): InputStream =
        openValidated(uri) { target ->
            val trusted =
                if (metadata) {
                    target.toString() == configUrlServer
                } else {
                    target.toString()
                        .startsWith(releasePrefixServer) &&
                        serverJarPath.matches(
                            target.toString()
                                .removePrefix(releasePrefixServer),
                        )
                }
            require(trusted) { "Invalid server update URL" }
        }

    /**
     * Unlike openServer, this also admits launcher-core.jar and skips openValidated, handing
     * signedSize and a factory that opens a new HttpURLConnection to ServerArtifactStream.
     */
    fun openServerArtifact(
        uri: URI,
        signedSize: Long,
    ): InputStream {
        val prefix = releasePrefixServer
        val valid =
            uri.toString().startsWith(prefix) &&
                Regex("v[0-9]+[.][0-9]+[.][0-9]+/(composeApp-all|launcher-core)[.]jar")
                    .matches(uri.toString().removePrefix(prefix))
        require(valid) { "Invalid server artifact URL" }
        return ServerArtifactStream(signedSize) {
            uri.toURL().openConnection() as HttpURLConnection
        }
    }

    /**
     * The first call records the channel in a marker file and every later call requires a match.
     * Before a fresh marker is written, payloadVersion inspects any existing app JAR, so an
     * unmarked directory holding another channel's payload fails instead of being claimed.
     */
    fun claimDirectory(root: Path) {
        Files.createDirectories(root)
        val marker = root.resolve("update-channel.txt")
        if (!Files.exists(marker)) {
            payloadVersion(root.resolve("app/composeApp-all.jar"))
            try {
                Files.writeString(marker, channel, StandardOpenOption.CREATE_NEW)
            } catch (_: FileAlreadyExistsException) {
                // Created concurrently; the channel is validated below.
            }
        }
        // trim lets a marker with a trailing newline or surrounding spaces still match.
        require(Files.readString(marker).trim() == channel) { "Application directory belongs to another channel" }
    }

    /**
     * Exact string equality: a trailing slash, query or different letter case fails.
     */
    fun validateSource(uri: URI) =
        require(uri.toString() == configUrl || uri.toString() == configUrlR2) { "Incorrect update XML source for $channel" }

    /**
     * The prefix follows the host, and the rest must be one version directory plus the app JAR.
     * Versions may have any number of numeric parts and a prerelease suffix:
     * v2.0.1-beta.1/composeApp-all.jar passes, v2/composeApp-all.jar fails for lacking a dot.
     */
    fun validateArtifact(uri: URI) {
        val prefix = if (uri.host == r2Host) releasePrefixR2 else releasePrefix
        val valid =
            uri.scheme == "https" &&
                uri.port == -1 &&
                uri.userInfo == null &&
                uri.query == null &&
                uri.fragment == null &&
                uri.toString().startsWith(prefix) &&
                Regex(
                    "v[0-9]+(?:\\.[0-9]+)+(?:-[0-9A-Za-z.-]+)?/composeApp-all\\.jar",
                ).matches(uri.toString().removePrefix(prefix))
        require(valid) { "Invalid $channel artifact URL: $uri" }
    }

    /**
     * The rule depends on where the chain started: metadata hops must be exact config URLs, chains
     * begun on r2Host must stay there, and others may visit github.com release URLs or the
     * release-asset download path. origin defaults to uri for a single-hop check.
     */
    fun validateRedirect(
        uri: URI,
        metadata: Boolean,
        origin: URI = uri,
    ) {
        if (metadata) {
            validateSource(uri)
            return
        }
        if (origin.host == r2Host) {
            require(uri.host == r2Host) { "Untrusted asset redirect: $uri" }
            validateArtifact(uri)
            return
        }
        if (uri.host == "github.com") {
            validateArtifact(uri)
            return
        }
        // The query is not checked for this host, unlike validateArtifact.
        val valid =
            uri.scheme == "https" && uri.host == "release-assets.githubusercontent.com" &&
                uri.port == -1 && uri.userInfo == null && uri.fragment == null &&
                uri.rawPath.startsWith("/github-production-release-asset/")
        require(valid) { "Untrusted asset redirect: $uri" }
    }

    /**
     * The starting URL gets the strict check here, and openValidated checks it again through
     * validateRedirect with it as origin.
     */
    fun open(
        uri: URI,
        metadata: Boolean = false,
    ): InputStream {
        if (metadata) validateSource(uri) else validateArtifact(uri)
        return openValidated(uri) { validateRedirect(it, metadata, uri) }
    }

    /**
     * validate runs on each URL before any connection to it. repeat(6) allows at most six
     * requests, so a chain needing more than five redirects ends in error. The returned stream
     * owns the connection, and each failure path disconnects before throwing.
     */
    internal fun openValidated(
        uri: URI,
        validate: (URI) -> Unit,
    ): InputStream {
        var current = uri
        repeat(6) {
            validate(current)
            val connection = current.toURL().openConnection() as HttpURLConnection
            // With automatic following off, no hop can skip validate.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.setRequestProperty("User-Agent", "ZTune-Updater")
            val status =
                try {
                    // Reading responseCode performs the request, so connect and TLS errors surface
                    // here and networkRequest maps them.
                    networkRequest { connection.responseCode }
                } catch (error: Exception) {
                    connection.disconnect()
                    throw error
                }
            if (status in setOf(301, 302, 303, 307, 308)) {
                val next = connection.getHeaderField("Location")
                connection.disconnect()
                require(!next.isNullOrBlank()) { "Missing redirect location" }
                // A relative Location such as /a/b resolves against current to a full URL on the
                // same host, which the next iteration validates.
                current = current.resolve(next)
                return@repeat
            }
            // Any status other than 200 fails, including other 2xx codes.
            if (status != 200) {
                connection.disconnect()
                throw UpdateConnectivityException("Update HTTP $status")
            }
            val stream =
                try {
                    networkRequest { connection.inputStream }
                } catch (error: Exception) {
                    connection.disconnect()
                    throw error
                }
            // Reads also pass through networkRequest, so a drop mid-download becomes
            // UpdateConnectivityException; close disconnects even if closing the body throws.
            return object : FilterInputStream(stream) {
                override fun read(): Int = networkRequest { super.read() }

                override fun read(
                    b: ByteArray,
                    off: Int,
                    len: Int,
                ): Int = networkRequest { super.read(b, off, len) }

                override fun close() =
                    try {
                        super.close()
                    } finally {
                        connection.disconnect()
                    }
            }
        }
        error("Too many update redirects")
    }

    // Maps transient network failures to UpdateConnectivityException; other I/O errors pass through.
    private inline fun <T> networkRequest(request: () -> T): T =
        try {
            request()
        } catch (error: IOException) {
            // Only these types and the proxy tunnel message are remapped; for instance a
            // FileNotFoundException is rethrown unchanged.
            if (error is SocketException || error is SocketTimeoutException ||
                error is UnknownHostException || error is EOFException || error is SSLException ||
                (error.message ?: "").startsWith("Unable to tunnel through proxy.")
            ) {
                throw UpdateConnectivityException("Update download failed: ${error.message}", error)
            }
            throw error
        }

    fun read(
        raw: String,
        key: PublicKey,
        root: Path,
    ): Configuration = readApp(raw, key, root, false)

    fun readServer(
        raw: String,
        key: PublicKey,
        root: Path,
    ): Configuration = readApp(raw, key, root, true)

    /**
     * The document is capped in size and parsed with DOCTYPE and external entities disabled before
     * update4j sees it. A returned Configuration has one signed classpath JAR at
     * root/app/composeApp-all.jar whose URL, version and channel agree.
     */
    private fun readApp(
        raw: String,
        key: PublicKey,
        root: Path,
        server: Boolean,
    ): Configuration {
        require(raw.length <= 1_048_576) { "Update XML too large" }
        val dom = DocumentBuilderFactory.newInstance()
        dom.setFeature(
            "http://apache.org/xml/features/disallow-doctype-decl",
            true,
        )
        dom.setFeature(
            "http://xml.org/sax/features/external-general-entities",
            false,
        )
        dom.setFeature(
            "http://xml.org/sax/features/external-parameter-entities",
            false,
        )
        // This parse only looks for forbidden elements; Configuration.read parses the same string
        // again.
        val xml = dom.newDocumentBuilder().parse(InputSource(StringReader(raw)))
        require(
            xml.getElementsByTagName("provider")
                .length ==
                0 && xml.getElementsByTagName("providers").length == 0,
        ) { "Remote service providers forbidden" }
        // app.dir is bound to root so properties referring to it resolve into this install; the
        // resolved value is still compared below.
        val config = Configuration.read(StringReader(raw), key, mapOf("app.dir" to root.toString()))
        val declaredChannel = config.getResolvedProperty("channel")
        // A missing channel property is tolerated only on PRODUCTION.
        require(declaredChannel == channel || declaredChannel == null && channel == "PRODUCTION") {
            "Wrong update channel"
        }
        val version = config.getResolvedProperty("version")
        // Used only to validate: parse throws for malformed versions such as 1 or 01.2.0.
        compareVersions(version, "0.0.0")
        val baseUri =
            config.baseUri
                .toString()
        val prefix =
            if (server) {
                releasePrefixServer
            } else {
                // R2 is chosen only if the base URI already starts with its prefix; anything else
                // must equal the GitHub-style base below.
                baseUri.startsWith(releasePrefixR2).let { if (it) releasePrefixR2 else releasePrefix }
            }
        // On the server path the channel must be declared and the version must be plain x.y.z, so
        // the null-channel allowance above does not apply.
        require(
            !server || declaredChannel == channel &&
                serverJarPath.matches("v$version/composeApp-all.jar"),
        ) { "Invalid server app channel or version" }
        val releaseBase = "${prefix}v$version/"
        // e.g. version 1.4.0 requires a base URI equal to the prefix plus v1.4.0/.
        require(baseUri == releaseBase) { "Wrong release base URI" }
        require(config.getResolvedProperty("default.launcher.main.class") == "ui.MainKt") { "Invalid entry point" }
        require(config.files.size == 1) { "Expected exactly one application JAR" }
        val file = config.files.single()
        if (!server) validateArtifact(file.uri)
        require(file.uri.toString() == releaseBase + "composeApp-all.jar") { "Artifact version differs from XML version" }
        // Both sides are normalized, so a relative root or a path with ./ segments still matches.
        require(
            Path.of(config.getResolvedProperty("app.dir")).toAbsolutePath().normalize() ==
                root.toAbsolutePath().normalize(),
        ) { "Invalid app.dir" }
        require(
            file.path.toAbsolutePath().normalize() ==
                root
                    .resolve("app/composeApp-all.jar")
                    .toAbsolutePath()
                    .normalize(),
        ) { "Invalid install path" }
        // Only the presence of a signature attribute is checked here.
        require(file.isClasspath && !file.isModulepath && !file.signature.isNullOrBlank()) { "Signed classpath JAR required" }
        return config
    }

    /**
     * True only for a strictly newer version on the same channel; an equal version gives false and
     * a malformed one throws.
     */
    fun accepts(
        remoteChannel: String,
        installed: String,
        remote: String,
    ) = remoteChannel == channel && compareVersions(remote, installed) > 0

    /**
     * Returns null when the JAR is absent. A JAR with ztune-build.properties must name this
     * channel; one without it is accepted only on PRODUCTION, and its version comes from a loaded
     * class. A given expectedVersion must match exactly, so 1.2.0 and 1.2.0+b1 differ.
     */
    fun payloadVersion(
        jar: Path,
        expectedVersion: String? = null,
    ): String? {
        if (!Files.isRegularFile(jar)) return null
        JarFile(jar.toFile()).use { zip ->
            val identity = zip.getJarEntry("ztune-build.properties")
            if (identity != null) {
                val props = Properties()
                zip.getInputStream(identity).use { props.load(it) }
                require(props.getProperty("channel") == channel) { "Payload channel mismatch" }
                val version = props.getProperty("version") ?: error("Missing payload version")
                compareVersions(version, "0.0.0")
                require(expectedVersion == null || version == expectedVersion) { "Payload version mismatch" }
                return version
            }
        }
        require(channel == "PRODUCTION") { "DEV payload missing channel identity" }
        // With a null parent, updater.BuildConfig is found in this JAR rather than the launcher's
        // classpath; reading the static field initializes that class.
        URLClassLoader(arrayOf(jar.toUri().toURL()), null).use { loader ->
            val version =
                loader.loadClass("updater.BuildConfig").getField("VERSION").get(null) as String
            compareVersions(version, "0.0.0")
            require(expectedVersion == null || version == expectedVersion) {
                "Legacy payload version mismatch"
            }
            return version
        }
    }

    companion object {
        /**
         * Numeric parts compare as BigInteger with missing parts treated as zero, so 1.2 equals
         * 1.2.0; a release outranks its prereleases, e.g. 1.2.0 beats 1.2.0-rc.1. Build metadata
         * is validated but ignored.
         */
        fun compareVersions(
            left: String,
            right: String,
        ): Int {
            fun parse(value: String): Pair<List<BigInteger>, List<String>?> {
                require(
                    Regex(
                        "[0-9]+(?:\\.[0-9]+)+(?:-[0-9A-Za-z.-]+)?(?:\\+[0-9A-Za-z.-]+)?",
                    ).matches(value),
                ) { "Invalid version: $value" }
                val build = value.substringAfter('+', "")
                require(build.isEmpty() || build.split('.').all { it.isNotEmpty() }) { "Invalid build metadata" }
                val parts = value.substringBefore('+').split('-', limit = 2)
                val pre =
                    parts
                        .getOrNull(1)
                        ?.split('.')
                        ?.also { require(it.all { piece -> piece.isNotEmpty() && (!piece.all(Char::isDigit) || piece.length == 1 || !piece.startsWith('0')) }) { "Invalid prerelease" } }
                require(
                    parts[0].split('.').all { it.length == 1 || !it.startsWith('0') },
                ) { "Invalid numeric version component" }
                val nums = parts[0].split('.').map { it.toBigInteger() }
                return nums to pre
            }
            val (a, ap) = parse(left)
            val (b, bp) = parse(right)
            for (i in 0 until maxOf(a.size, b.size)) {
                // e.g. 1.10 beats 1.9 because 10 > 9, the reverse of a string comparison.
                val c = (a.getOrNull(i) ?: BigInteger.ZERO).compareTo(b.getOrNull(i) ?: BigInteger.ZERO)
                if (c != 0) return c
            }
            if (ap != null && bp != null) {
                for (i in 0 until minOf(ap.size, bp.size)) {
                    val x = ap[i]
                    val y = bp[i]
                    val c =
                        when {
                            // Numeric identifiers rank below alphanumeric ones; String.compareTo
                            // is case-sensitive, so RC sorts before rc.
                            x.toBigIntegerOrNull() != null && y.toBigIntegerOrNull() != null -> x.toBigInteger().compareTo(y.toBigInteger())

                            x.toBigIntegerOrNull() != null -> -1

                            y.toBigIntegerOrNull() != null -> 1

                            else -> x.compareTo(y)
                        }
                    if (c != 0) return c
                }
                // When one list prefixes the other, the longer ranks higher: 1.0.0-rc is below
                // 1.0.0-rc.1.
                return ap.size.compareTo(bp.size)
            }
            // At most one side has a prerelease here, and the side without one is greater.
            return if (ap == bp) 0 else if (ap == null) 1 else -1
        }
    }
}

/**
 * Runs a network action and rethrows connection-level IO failures as UpdateConnectivityException,
 * passing every other IOException through unchanged.
 */
inline fun <T> networkRequest(action: () -> T): T = try {
    action()
} catch (exception: IOException) {
    // This when has no else branch, so any type it does not match falls through to the message
    // check below.
    when (exception) {
        is SocketException,
        is SocketTimeoutException,
        is UnknownHostException,
        is EOFException,
        is SSLException -> throw UpdateConnectivityException(
            "Update download failed: ${exception.message}",
            exception,
        )
    }
    val message = exception.message.orEmpty()
    // Proxy tunnel failures are recognised only by this exact message prefix.
    if (message.startsWith("Unable to tunnel through proxy.")) {
        throw UpdateConnectivityException(
            "Update download failed: ${exception.message}",
            exception,
        )
    }
    throw exception
}
