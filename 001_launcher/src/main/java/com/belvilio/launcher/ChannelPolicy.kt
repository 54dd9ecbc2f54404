/*
 * Restricts a launcher's self-update to one release channel by pinning the URLs that metadata and
 * the application JAR may come from, the directory an install owns, and what a signed update4j
 * configuration must contain. A caller claims the install directory first, fetches the metadata
 * URL through open with metadata set, passes the text to read, and asks accepts whether the remote
 * version beats the installed one. Checks fail by throwing from require or error; accepts returns
 * a Boolean, and payloadVersion returns null for an absent JAR. compareVersions orders versions,
 * and parseVersion, which it calls, also validates their format.
 */
package com.belvilio.launcher

import java.io.FilterInputStream
import java.io.InputStream
import java.io.StringReader
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLClassLoader
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.security.PublicKey
import java.util.Properties
import java.util.jar.JarFile
import javax.xml.parsers.DocumentBuilderFactory
import org.update4j.Configuration
import org.xml.sax.InputSource

internal class ChannelPolicy(val channel: String) {
    init {
        // Any other string, including a lowercase spelling, throws IllegalArgumentException at
        // construction.
        require(channel in setOf("PRODUCTION", "DEVELOPMENT"))
    }

    val repository = if (channel == "PRODUCTION") "Zune_Tune_Pro" else "ZTune_Dev"
    /**
     * validateSource compares the whole string, so a trailing slash, query or other path for this
     * URL is rejected.
     */
    val configUrl = "https://raw.githubusercontent.com/example-owner/$repository/main/update-config.xml"
    /**
     * Artifact URLs must continue with a tag and the file name, e.g. this prefix plus
     * "v1.4.0/composeApp-all.jar".
     */
    val releasePrefix = "https://github.com/example-owner/$repository/releases/download/"

    /**
     * Binds root to this channel through a marker file, so installs from different channels cannot
     * share a directory.
     */
    fun claimDirectory(root: Path) {
        Files.createDirectories(root)
        val marker = root.resolve("update-channel.txt")
        if (!Files.exists(marker)) {
            // An already installed JAR is checked before the marker is first written;
            // payloadVersion throws if its channel differs, so a directory holding another
            // channel's payload is never claimed. A missing JAR gives null and claiming continues.
            payloadVersion(root.resolve("app/composeApp-all.jar"))
            try {
                // CREATE_NEW fails if another process wrote the marker in between; that exception
                // is ignored and the check below compares against whatever that writer stored.
                Files.writeString(marker, channel, StandardOpenOption.CREATE_NEW)
            } catch (_: FileAlreadyExistsException) {
            }
        }
        require(Files.readString(marker).trim() == channel) {
            "Application directory belongs to another channel"
        }
    }

    fun validateSource(uri: URI) {
        require(uri.toString() == configUrl) { "Incorrect update XML source for $channel" }
    }

    /**
     * Rejects explicit ports, credentials, queries and fragments, then needs a v-tag with at least
     * two numeric parts: "v2.0.1-rc.1/composeApp-all.jar" passes, "v2/composeApp-all.jar" and tags
     * containing '+' fail.
     */
    fun validateArtifact(uri: URI) {
        require(uri.scheme == "https" && uri.host == "github.com" && uri.port == -1 &&
            uri.userInfo == null && uri.query == null && uri.fragment == null &&
            uri.toString().startsWith(releasePrefix) &&
            uri.toString().removePrefix(releasePrefix)
                .matches(Regex("""v[0-9]+(?:\.[0-9]+)+(?:-[0-9A-Za-z.-]+)?/composeApp-all\.jar"""))
        ) { "Invalid $channel artifact URL: $uri" }
    }

    /**
     * Metadata hops must equal the config URL exactly; artifact hops on github.com must still be
     * release URLs, and any other host must be the asset host under the release-asset path, where
     * a query string is allowed.
     */
    fun validateRedirect(uri: URI, metadata: Boolean) {
        if (metadata) validateSource(uri)
        else if (uri.host == "github.com") validateArtifact(uri)
        else require(uri.scheme == "https" && uri.host == "release-assets.githubusercontent.com" &&
            uri.port == -1 && uri.userInfo == null && uri.fragment == null &&
            uri.rawPath.startsWith("/github-production-release-asset/")
        ) { "Untrusted asset redirect: $uri" }
    }

    fun open(uri: URI, metadata: Boolean = false): InputStream {
        if (metadata) validateSource(uri) else validateArtifact(uri)
        var current = uri
        // Redirects are followed manually so that every hop is validated.
        repeat(6) {
            // The first pass checks the starting URI again; later passes check each resolved
            // Location before any connection is made to it.
            validateRedirect(current, metadata)
            val connection = current.toURL().openConnection() as HttpURLConnection
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.setRequestProperty("User-Agent", "ZTune-Updater")
            when (val status = connection.responseCode) {
                HttpURLConnection.HTTP_MOVED_PERM,
                HttpURLConnection.HTTP_MOVED_TEMP,
                HttpURLConnection.HTTP_SEE_OTHER,
                307,
                308 -> {
                    val location = connection.getHeaderField("Location")
                    connection.disconnect()
                    require(!location.isNullOrBlank()) { "Missing redirect location" }
                    // Location may be relative; it resolves against the current hop, e.g. "/x"
                    // after a github.com hop stays on github.com.
                    current = current.resolve(location)
                }
                // The caller owns this stream; closing it also disconnects the connection.
                HttpURLConnection.HTTP_OK -> return object : FilterInputStream(connection.inputStream) {
                    override fun close() {
                        try { super.close() } finally { connection.disconnect() }
                    }
                }
                else -> {
                    connection.disconnect()
                    // Any other status, including other 2xx codes, fails.
                    error("Update HTTP $status")
                }
            }
        }
        error("Too many update redirects")
    }

    /**
     * Parses the XML twice: first with DOM to reject DOCTYPEs and provider elements, then with
     * update4j using key and an app.dir property set to root, before checking every field the
     * install depends on.
     */
    fun read(raw: String, key: PublicKey, root: Path): Configuration {
        // Counts characters, not bytes.
        require(raw.length <= 1_048_576) { "Update XML too large" }
        val factory = DocumentBuilderFactory.newInstance()
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        val document = factory.newDocumentBuilder().parse(InputSource(StringReader(raw)))
        require(document.getElementsByTagName("provider").length == 0 &&
            document.getElementsByTagName("providers").length == 0
        ) { "Remote service providers forbidden" }
        val config = Configuration.read(StringReader(raw), key, mapOf("app.dir" to root.toString()))
        val declaredChannel = config.getResolvedProperty("channel")
        // A missing channel property is accepted only on PRODUCTION.
        require(declaredChannel == channel || (declaredChannel == null && channel == "PRODUCTION")) {
            "Wrong update channel"
        }
        // A missing version throws NullPointerException; comparing with 0.0.0 only runs
        // parseVersion's format check.
        val version = config.getResolvedProperty("version")!!
        compareVersions(version, "0.0.0")
        // For version 2.1.0 the base must be exactly releasePrefix plus "v2.1.0/".
        require(config.baseUri.toString() == "${releasePrefix}v$version/") { "Wrong release base URI" }
        require(config.getResolvedProperty("default.launcher.main.class") == "ui.MainKt") {
            "Invalid entry point"
        }
        require(config.files.size == 1) { "Expected exactly one application JAR" }
        val artifact = config.files.single()
        validateArtifact(artifact.uri)
        require(artifact.uri.toString() == "${releasePrefix}v$version/composeApp-all.jar") {
            "Artifact version differs from XML version"
        }
        // Both sides are made absolute and normalized, so ".." segments or relative forms that
        // land elsewhere are caught.
        require(Path.of(config.getResolvedProperty("app.dir")).toAbsolutePath().normalize() ==
            root.toAbsolutePath().normalize()) { "Invalid app.dir" }
        require(artifact.path.toAbsolutePath().normalize() ==
            root.resolve("app/composeApp-all.jar").toAbsolutePath().normalize()) {
            "Invalid install path"
        }
        require(artifact.isClasspath && !artifact.isModulepath && !artifact.signature.isNullOrBlank()) {
            "Signed classpath JAR required"
        }
        return config
    }

    /**
     * With installed 1.2.0, remote 1.2.0-beta compares lower and remote 1.2 compares equal, so
     * both give false; malformed versions throw.
     */
    fun accepts(
        remoteChannel: String,
        installed: String,
        remote: String,
    ): Boolean = remoteChannel == channel && compareVersions(remote, installed) > 0

    fun payloadVersion(
        jar: Path,
        expectedVersion: String? = null,
    ): String? {
        // No JAR yet is not an error; claimDirectory relies on this null.
        if (!Files.isRegularFile(jar)) return null
        JarFile(jar.toFile()).use { file ->
            val identity = file.getJarEntry("ztune-build.properties")
            if (identity != null) {
                val properties = Properties()
                file.getInputStream(identity).use(properties::load)
                require(properties.getProperty("channel") == channel) { "Payload channel mismatch" }
                val payloadVersion = properties.getProperty("version") ?: error("Missing payload version")
                compareVersions(payloadVersion, "0.0.0")
                if (expectedVersion != null) require(payloadVersion == expectedVersion) {
                    "Payload version mismatch"
                }
                return payloadVersion
            }
        }
        // A JAR without the properties entry is accepted only on PRODUCTION.
        require(channel == "PRODUCTION") { "DEV payload missing channel identity" }
        // A null parent limits lookup to the JAR's own classes plus bootstrap classes; use closes
        // the loader after the static field is read.
        URLClassLoader(arrayOf(jar.toUri().toURL()), null).use { loader ->
            val payloadVersion = loader.loadClass("updater.BuildConfig")
                .getField("VERSION")
                .get(null) as String
            compareVersions(payloadVersion, "0.0.0")
            if (expectedVersion != null) require(payloadVersion == expectedVersion) {
                "Legacy payload version mismatch"
            }
            return payloadVersion
        }
    }

    companion object {
        fun compareVersions(left: String, right: String): Int {
            val a = parseVersion(left); val b = parseVersion(right)
            // Missing numeric parts count as zero, so 1.2 equals 1.2.0.
            for (i in 0 until maxOf(a.first.size, b.first.size)) {
                val comparison = (a.first.getOrNull(i) ?: BigInteger.ZERO)
                    .compareTo(b.first.getOrNull(i) ?: BigInteger.ZERO)
                if (comparison != 0) return comparison
            }
            val pa = a.second; val pb = b.second
            // No prerelease ranks above any prerelease: 1.0.0 > 1.0.0-rc.1.
            if (pa == null || pb == null) return when { pa == pb -> 0; pa == null -> 1; else -> -1 }
            for (i in 0 until minOf(pa.size, pb.size)) {
                val x = pa[i]; val y = pb[i]
                val value = x.toBigIntegerOrNull(); val other = y.toBigIntegerOrNull()
                val comparison = when {
                    value != null && other != null -> value.compareTo(other)
                    // Numeric identifiers rank below alphanumeric ones and compare by value, so
                    // alpha.2 < alpha.10.
                    value != null -> -1
                    other != null -> 1
                    else -> x.compareTo(y)
                }
                if (comparison != 0) return comparison
            }
            // When all shared identifiers are equal, more identifiers rank higher: 1.0.0-a <
            // 1.0.0-a.1.
            return pa.size.compareTo(pb.size)
        }

        /**
         * Returns the numeric core and optional prerelease identifiers; build metadata is
         * validated then dropped, so 1.0.0+a equals 1.0.0.
         */
        private fun parseVersion(value: String): Pair<List<BigInteger>, List<String>?> {
            require(value.matches(Regex("[0-9]+(?:\\.[0-9]+)+" +
                "(?:-[0-9A-Za-z.-]+)?(?:\\+[0-9A-Za-z.-]+)?"))) { "Invalid version: $value" }
            val build = value.substringAfter('+', "")
            require(build.isEmpty() || build.split('.').all(String::isNotEmpty)) { "Invalid build metadata" }
            val withoutBuild = value.substringBefore('+')
            // limit = 2 keeps later hyphens inside the prerelease: "1.0.0-rc-1" gives ["rc-1"].
            val parts = withoutBuild.split('-', limit = 2)
            val pre = parts.getOrNull(1)?.split('.')
            // Rejects empty identifiers such as "1.0.0-a..b" and numeric ones with leading zeros
            // such as "01".
            require(pre == null || pre.all { it.isNotEmpty() && !(it.all(Char::isDigit) && it.length > 1 && it.startsWith('0')) }) { "Invalid prerelease" }
            // "0" passes; "01" fails.
            require(parts[0].split('.').all { it.length == 1 || !it.startsWith('0') }) { "Invalid numeric version component" }
            return parts[0].split('.').map { BigInteger(it) } to pre
        }
    }
}
