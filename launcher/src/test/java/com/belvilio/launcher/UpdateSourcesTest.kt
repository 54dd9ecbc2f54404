/*
 * Checks the helpers that choose among update sources and report health. firstReachableSource
 * tries the sources in order, passes each one that fails with UpdateConnectivityException to the
 * callback and moves on, but lets any other exception end the search. networkRequest turns
 * connection failures into UpdateConnectivityException and passes other IOExceptions through.
 * BootstrapHealth.markHealthy runs its callback only once.
 */
package com.belvilio.launcher

import java.io.FileNotFoundException
import java.io.IOException
import java.net.URI
import java.net.UnknownHostException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class UpdateSourcesTest {
    private val sources = listOf(URI("https://a.example/"), URI("https://b.example/"), URI("https://c.example/"))

    @Test
    fun `firstReachableSource moves on only past connectivity failures`() {
        val unavailable = mutableListOf<URI>()
        val result = firstReachableSource(sources, { source, _ -> unavailable += source }) { source ->
            if (source == sources[0]) throw UpdateConnectivityException("down")
            source.host
        }
        assertEquals("b.example", result)
        assertEquals(listOf(sources[0]), unavailable)
        val tried = mutableListOf<URI>()
        assertThrows(IOException::class.java) {
            // A plain IOException ends the search at the first source instead of moving on.
            firstReachableSource(sources, { _, _ -> }) { source -> tried += source; throw IOException("bad data") }
        }
        assertEquals(listOf(sources[0]), tried)
        // When every source fails to connect, the result is null.
        assertNull(firstReachableSource(sources, { _, _ -> }) { throw UpdateConnectivityException("down") })
    }

    @Test
    fun `networkRequest maps connection failures only`() {
        assertThrows(UpdateConnectivityException::class.java) { networkRequest { throw UnknownHostException("x") } }
        // A proxy tunnel failure with 407 in its message counts as a connection failure.
        assertThrows(UpdateConnectivityException::class.java) { networkRequest { throw IOException("Unable to tunnel through proxy. 407") } }
        // FileNotFoundException comes out as itself, not wrapped, so callers can tell a missing
        // file from an unreachable host.
        val other = assertThrows(IOException::class.java) { networkRequest { throw FileNotFoundException("x") } }
        assertEquals(FileNotFoundException::class.java, other.javaClass)
    }

    @Test
    fun `BootstrapHealth markHealthy runs its callback once`() {
        var calls = 0
        // callback is held by the BootstrapHealth object itself, so this lambda stays installed
        // for any later code in the same JVM.
        BootstrapHealth.callback.set { calls++ }
        BootstrapHealth.markHealthy()
        BootstrapHealth.markHealthy()
        assertEquals(1, calls)
    }
}
