/*
 * Checks launcher update feeds for one channel before any launcher build is installed. feed() and
 * base() derive the expected feed URI and the release base directory for each origin. read()
 * parses a feed, checks its signature and properties against those values, and turns it into a
 * LauncherManifest. openFeed() and openArtifact() then open the feed and its artifacts through the
 * channel, rejecting redirects that leave the expected locations.
 */
package com.belvilio.launcher

import java.io.InputStream
import java.io.StringReader
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.security.PublicKey
import java.util.HexFormat
import javax.xml.parsers.DocumentBuilderFactory
import org.update4j.Configuration
import org.xml.sax.InputSource

/** Pins the signed launcher feed to the channel and version for each origin. */
class LauncherFeedPolicy(private val channel: ChannelPolicy) {

    /**
     * Installer file names are built as "<prefix>-<version>.exe", so every channel's installer
     * name is distinct.
     */
    val installerPrefix: String = when (channel.channel) {
        "DEVELOPMENT" -> "ztune-dev"
        "MARLOWE" -> "ztune-marlowe"
        else -> "ztune"
    }

    fun feed(origin: UpdateOrigin): URI = URI(
        when (origin) {
            // GitHub and R2 reuse the channel's update feed URL and swap only its file name.
            // SERVER builds the URL from its root.
            UpdateOrigin.GITHUB -> channel.configUrl.replace("update-config.xml", "launcher-config.xml")
            UpdateOrigin.R2 -> channel.configUrlR2.replace("update-config.xml", "launcher-config.xml")
            UpdateOrigin.SERVER -> "${channel.serverRoot}/launcher-config.xml"
        },
    )

    fun base(origin: UpdateOrigin, version: String): String {
        // Versions are checked before they are put into a URL, so a value like "1.2.3/../x" can
        // never change the path.
        require(RELEASE_VERSION.matches(version)) { "Invalid launcher release version" }
        val prefix = when (origin) {
            UpdateOrigin.GITHUB -> channel.releasePrefix
            UpdateOrigin.R2 -> channel.releasePrefixR2
            UpdateOrigin.SERVER -> channel.releasePrefixServer
        }
        // For example, prefix "P" and version "1.4.0" give "Pv1.4.0/". The trailing slash lets
        // artifact names be added directly.
        return "${prefix}v$version/"
    }

    fun read(raw: String, key: PublicKey, origin: UpdateOrigin, root: Path): LauncherManifest {
        // The limit is one million characters, checked before any XML parsing starts.
        require(raw.length <= 1024 * 1024) { "Launcher feed too large" }
        // Parse without DOCTYPE support and reject any service provider declarations.
        val factory = DocumentBuilderFactory.newInstance()
        // With DOCTYPE declarations refused, the feed cannot declare external entities or entity
        // expansions.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
        val doc = factory.newDocumentBuilder().parse(InputSource(StringReader(raw)))
        // This scan of the plain DOM runs before Configuration.read, so provider elements are
        // rejected before update4j ever reads them.
        require(
            doc.getElementsByTagName("provider").length == 0 &&
                doc.getElementsByTagName("providers").length == 0,
        ) { "Remote service providers forbidden" }
        // update4j checks the signature against key. release.dir is supplied as the absolute root,
        // so file paths resolve under it.
        val config = Configuration.read(
            StringReader(raw),
            key,
            mapOf("release.dir" to root.toAbsolutePath().toString()),
        )
        require(config.getResolvedProperty("channel") == channel.channel) { "Wrong launcher channel" }
        require(config.getResolvedProperty("feed") == "launcher") { "Not a launcher feed" }
        val version = requireNotNull(config.getResolvedProperty("version"))
        // The version comes from the signed feed itself, so the base URI ties that version to this
        // origin's release directory.
        require(config.baseUri.toString() == base(origin, version)) { "Wrong launcher release base" }
        config.getResolvedProperty("minBootstrap")?.let { minimum ->
            require(RELEASE_VERSION.matches(minimum)) { "Invalid bootstrap minimum" }
        }
        val installerName = "$installerPrefix-$version.exe"
        val allowed = setOf(installerName, "launcher-core.jar")
        // associate keeps only the last entry for a repeated name. The count check after the loop
        // catches these duplicates.
        val artifacts = config.files.associate { file ->
            val name = file.uri.toString().removePrefix(base(origin, version))
            require(name in allowed && file.uri.toString() == base(origin, version) + name) {
                "Invalid launcher artifact URL"
            }
            // Each artifact must land exactly at root/name. It must be signed and must not be
            // placed on the classpath or module path.
            require(
                file.path.toAbsolutePath().normalize() == root.toAbsolutePath().normalize().resolve(name) &&
                    !file.isClasspath && !file.isModulepath &&
                    !file.signature.isNullOrBlank(),
            ) { "Invalid launcher artifact metadata" }
            // The size must be between 1 byte and 512 MiB. The matching sha256.<name> property
            // must be 64 lowercase hex digits, the same form artifactSha256 returns.
            require(
                file.size in 1..(512L * 1024L * 1024L) &&
                    config.getResolvedProperty("sha256.$name")?.matches(Regex("[a-f0-9]{64}")) == true,
            ) { "Invalid launcher size or SHA-256" }
            // The !! cannot fail here, because the check just above proved the property exists.
            name to LauncherArtifact(name, file.uri, file.size, config.getResolvedProperty("sha256.$name")!!)
        }
        require(artifacts.size == config.files.size) { "Duplicate launcher artifact" }
        // The installer is required, and requireNotNull fails if the feed left it out.
        // launcher-core.jar is optional.
        return LauncherManifest(
            version = version,
            minBootstrap = config.getResolvedProperty("minBootstrap"),
            installer = requireNotNull(artifacts[installerName]),
            core = artifacts["launcher-core.jar"],
        )
    }

    fun openFeed(origin: UpdateOrigin): InputStream {
        val expected = feed(origin)
        // Every URI passed to the check must equal the feed URI, so any redirect of the feed is
        // refused.
        return channel.openValidated(expected) {
            require(it == expected) { "Untrusted launcher feed redirect" }
        }
    }

    fun openArtifact(origin: UpdateOrigin, version: String, artifact: LauncherArtifact): InputStream {
        val installerName = "$installerPrefix-$version.exe"
        val allowed = setOf(installerName, "launcher-core.jar")
        // The same name and URL rules as read() apply here, so a LauncherArtifact built elsewhere
        // cannot point outside the release base.
        require(artifact.name in allowed && artifact.uri.toString() == base(origin, version) + artifact.name)
        return channel.openValidated(artifact.uri) {
            if (it != artifact.uri) {
                // The only redirect accepted is, for GitHub, an HTTPS link to GitHub's
                // release-asset host on the default port with no user info or fragment.
                val trustedGithubRedirect = origin == UpdateOrigin.GITHUB &&
                    it.scheme == "https" &&
                    it.host == "release-assets.githubusercontent.com" &&
                    it.port == -1 && it.userInfo == null &&
                    it.fragment == null &&
                    it.rawPath.startsWith("/github-production-release-asset/")
                require(trustedGithubRedirect) { "Untrusted launcher artifact redirect" }
            }
        }
    }

}

/** Signed launcher release feeds publish only final x.x.x versions. */
private val RELEASE_VERSION = Regex("(?:0|[1-9][0-9]{0,8})(?:[.](?:0|[1-9][0-9]{0,8})){2}")

/**
 * Hashes the file in 64 KiB blocks, so large installers are never loaded into memory all at once.
 * The result is lowercase hex.
 */
fun artifactSha256(path: Path): String {
    val digest = MessageDigest.getInstance("SHA-256")
    Files.newInputStream(path).use { input ->
        val buffer = ByteArray(65_536)
        var count: Int
        while (input.read(buffer).also { count = it } >= 0) digest.update(buffer, 0, count)
    }
    return HexFormat.of().formatHex(digest.digest())
}
