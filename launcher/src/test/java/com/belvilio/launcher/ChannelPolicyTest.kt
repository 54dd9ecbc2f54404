/*
 * Checks a PRODUCTION ChannelPolicy through its public calls: version ordering and update
 * acceptance, which URIs may serve configs, artifacts and redirects, reading signed update4j
 * configs, reading a payload jar's build identity, and claiming a data directory. Inputs come from
 * TestReleases, which signs with keys generated once per JVM and writes jars under the JUnit
 * temporary directory root. DEVELOPMENT and PARTNER cases appear only as a second policy or a
 * payload built for that channel, to show that a mismatch is refused.
 */
package com.belvilio.launcher

import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ChannelPolicyTest {
    /**
     * One policy bound to PRODUCTION serves every test, so each refusal below is judged against
     * that channel.
     */
    private val policy = ChannelPolicy("PRODUCTION")

    @TempDir
    lateinit var root: Path

    @Test
    fun `versions order numerically, releases above their prereleases, build metadata ignored`() {
        // compare returns a signed int in the manner of a Comparator: positive when the first
        // version ranks higher, zero when equal.
        val compare = ChannelPolicy::compareVersions
        // Components compare as numbers: 10 > 9 gives a positive result, where plain string order
        // would put "1.10.0" below "1.9.0".
        assertTrue(compare("1.10.0", "1.9.0") > 0)
        assertEquals(0, compare("1.2", "1.2.0"))
        assertTrue(compare("1.2.0", "1.2.0-rc.1") > 0)
        // With equal leading identifiers, the prerelease that has one more identifier ranks
        // higher.
        assertTrue(compare("1.0.0-rc.1", "1.0.0-rc") > 0)
        // A numeric prerelease identifier ranks below an alphanumeric one.
        assertTrue(compare("1.0.0-2", "1.0.0-alpha") < 0)
        assertEquals(0, compare("1.2.0+b1", "1.2.0"))
        // Rejected forms: a single component, a leading zero in a number, an empty prerelease or
        // build part after its separator, and a leading zero in a numeric prerelease identifier.
        for (bad in listOf("1", "01.2.0", "1.2.0-", "1.2.0-01", "1.2.0+"))
            assertThrows(IllegalArgumentException::class.java) { compare(bad, "1.0.0") }
        // accepts needs the policy's own channel and a remote strictly newer than the installed
        // version; an equal version or another channel is refused.
        assertTrue(policy.accepts("PRODUCTION", installed = "1.0.0", remote = "1.0.1"))
        assertTrue(!policy.accepts("PRODUCTION", installed = "1.0.1", remote = "1.0.1"))
        assertTrue(!policy.accepts("DEVELOPMENT", installed = "1.0.0", remote = "1.0.1"))
    }

    @Test
    fun `sources, artifacts and redirects must stay on the channel's release locations`() {
        policy.validateSource(URI(policy.configUrl))
        policy.validateSource(URI(policy.configUrlR2))
        assertThrows(IllegalArgumentException::class.java) { policy.validateSource(URI(policy.configUrl + "?x")) }
        // Artifacts must sit over https under a release prefix, in a v-prefixed directory with a
        // full version (a prerelease is allowed), be named composeApp-all.jar and carry no query.
        policy.validateArtifact(URI(policy.releasePrefix + "v2.0.1-beta.1/composeApp-all.jar"))
        policy.validateArtifact(URI(policy.releasePrefixR2 + "v2.0.1/composeApp-all.jar"))
        for (bad in listOf(
            policy.releasePrefix + "v2/composeApp-all.jar",
            policy.releasePrefix + "v2.0.1/other.jar",
            policy.releasePrefix.replace("https:", "http:") + "v2.0.1/composeApp-all.jar",
            policy.releasePrefix + "v2.0.1/composeApp-all.jar?x=1",
        )) assertThrows(IllegalArgumentException::class.java) { policy.validateArtifact(URI(bad)) }
        val github = URI(policy.releasePrefix + "v1.0.0/composeApp-all.jar")
        val asset = URI("https://release-assets.githubusercontent.com/github-production-release-asset/1/a?sig=x")
        // A GitHub artifact may be redirected to the release-assets host; the same path on another
        // host is refused.
        policy.validateRedirect(asset, metadata = false, origin = github)
        assertThrows(IllegalArgumentException::class.java) {
            policy.validateRedirect(URI("https://example.com/github-production-release-asset/1"), false, github)
        }
        val r2 = URI(policy.releasePrefixR2 + "v1.0.0/composeApp-all.jar")
        // The same asset target is refused when the origin is the R2 prefix or when the request is
        // for metadata, so a redirect is judged together with where it started.
        assertThrows(IllegalArgumentException::class.java) { policy.validateRedirect(asset, false, r2) }
        assertThrows(IllegalArgumentException::class.java) { policy.validateRedirect(asset, metadata = true, origin = github) }
        assertThrows(IllegalArgumentException::class.java) {
            // The test expects this PRODUCTION policy's openServer to refuse this
            // launcher-core.jar URI under the server prefix.
            policy.openServer(URI(policy.releasePrefixServer + "v1.0.0/launcher-core.jar"))
        }
        // serverRoot throws for DEVELOPMENT rather than returning a value.
        assertThrows(IllegalArgumentException::class.java) { ChannelPolicy("DEVELOPMENT").serverRoot }
    }

    @Test
    fun `read accepts a signed config and refuses a wrong channel, base, provider element or signature`() {
        val jar = TestReleases.payloadJar(root.resolve("app/composeApp-all.jar"), "1.2.0")
        val base = policy.releasePrefix + "v1.2.0/"
        // The config's file path resolves against the root passed to read, so the single classpath
        // jar lands at root/app/composeApp-all.jar.
        val config = policy.read(TestReleases.appConfig(jar, base, "1.2.0").toString(), TestReleases.keys.public, root)
        assertEquals(root.resolve("app/composeApp-all.jar"), config.files.single().path)
        val key = TestReleases.keys.public
        // Each raw config differs from the valid one in a single respect, and the map pairs it
        // with the exact message read must give.
        val refusals = mapOf(
            "Wrong update channel" to TestReleases.appConfig(jar, base, "1.2.0", channel = "DEVELOPMENT").toString(),
            "Wrong release base URI" to TestReleases.appConfig(jar, policy.releasePrefix + "v1.3.0/", "1.2.0").toString(),
            "Remote service providers forbidden" to TestReleases.appConfig(jar, base, "1.2.0").toString()
                .replace("<properties>", "<provider update=\"x.Y\"/><properties>"),
        )
        refusals.forEach { (message, raw) ->
            assertEquals(message, assertThrows(IllegalArgumentException::class.java) { policy.read(raw, key, root) }.message)
        }
        // The main class is edited after signing, so the signature check fails with
        // SecurityException rather than a policy refusal.
        val tampered = TestReleases.appConfig(jar, base, "1.2.0").toString().replace("ui.MainKt", "ui.OtherKt")
        assertThrows(SecurityException::class.java) { policy.read(tampered, key, root) }
        val otherSigner = TestReleases.appConfig(jar, base, "1.2.0", keys = TestReleases.otherKeys).toString()
        assertThrows(SecurityException::class.java) { policy.read(otherSigner, key, root) }
        // A config based on the server prefix passes readServer but not read, so the two readers
        // accept different release bases.
        val server = TestReleases.appConfig(jar, policy.releasePrefixServer + "v1.2.0/", "1.2.0").toString()
        policy.readServer(server, key, root)
        assertThrows(IllegalArgumentException::class.java) { policy.read(server, key, root) }
    }

    @Test
    fun `payloadVersion reads the jar's build identity for this channel only`() {
        val jar = root.resolve("app/composeApp-all.jar")
        // With no jar present the result is null rather than an exception.
        assertNull(policy.payloadVersion(jar))
        TestReleases.payloadJar(jar, "1.4.0")
        assertEquals("1.4.0", policy.payloadVersion(jar, "1.4.0"))
        // A build-metadata suffix is refused here even though compareVersions ranks "1.4.0+b1"
        // equal to "1.4.0".
        assertThrows(IllegalArgumentException::class.java) { policy.payloadVersion(jar, "1.4.0+b1") }
        TestReleases.payloadJar(jar, "1.4.0", channel = "PARTNER")
        assertEquals("Payload channel mismatch", assertThrows(IllegalArgumentException::class.java) { policy.payloadVersion(jar) }.message)
    }

    @Test
    fun `claimDirectory binds a root to one channel`() {
        policy.claimDirectory(root)
        // A second claim by the same channel succeeds, and the marker holds just the channel name.
        policy.claimDirectory(root)
        assertEquals("PRODUCTION", Files.readString(root.resolve("update-channel.txt")))
        assertThrows(IllegalArgumentException::class.java) { ChannelPolicy("DEVELOPMENT").claimDirectory(root) }
        val partnerRoot = root.resolve("partner")
        TestReleases.payloadJar(partnerRoot.resolve("app/composeApp-all.jar"), "1.0.0", channel = "PARTNER")
        assertThrows(IllegalArgumentException::class.java) { policy.claimDirectory(partnerRoot) }
        assertTrue(Files.notExists(partnerRoot.resolve("update-channel.txt")))
    }
}
