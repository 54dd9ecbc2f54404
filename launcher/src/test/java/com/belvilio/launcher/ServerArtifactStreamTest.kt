/*
 * A local JDK HttpServer answers each Range header with 206 and that slice of body, or with the
 * whole body as 200 when partial is false, and records every Range header it receives.
 * ServerArtifactStream gets the total size and a connection factory. The tests check that it asks
 * for consecutive SERVER_CHUNK_SIZE ranges and rejects a 200 answer.
 */
package com.belvilio.launcher

import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URI
import kotlin.random.Random
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class ServerArtifactStreamTest {
    /**
     * Two full chunks plus 1000 bytes make the last range short; the fixed seed gives the same
     * body on every run.
     */
    private val body = Random(7).nextBytes(SERVER_CHUNK_SIZE * 2 + 1000)
    private val ranges = mutableListOf<String>()
    private var partial = true
    /**
     * Port 0 lets the OS pick a free port, which url then reads from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val range = exchange.requestHeaders.getFirst("Range")
            ranges += range
            // Only the closed form bytes=first-last is parsed.
            val (first, last) = range.removePrefix("bytes=").split('-').map(String::toInt)
            if (partial) {
                exchange.responseHeaders.add("Content-Range", "bytes $first-$last/${body.size}")
                exchange.sendResponseHeaders(206, (last - first + 1).toLong())
                exchange.responseBody.use { it.write(body, first, last - first + 1) }
            } else {
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
        }
        start()
    }
    private val url = URI("http://127.0.0.1:${server.address.port}/artifact").toURL()

    @AfterEach
    fun stop() = server.stop(0)

    /**
     * The factory returns a fresh connection on each call, so each range gets its own request.
     */
    private fun stream() = ServerArtifactStream(body.size.toLong()) { url.openConnection() as HttpURLConnection }

    @Test
    fun `reads the artifact in 4 MiB ranges answered with 206`() {
        assertArrayEquals(body, stream().use { it.readAllBytes() })
        val chunk = SERVER_CHUNK_SIZE
        // For chunk size c and a body of 2c+1000 bytes, the expected ranges are 0 to c-1, c to
        // 2c-1, and 2c to 2c+999.
        assertEquals(listOf("bytes=0-${chunk - 1}", "bytes=$chunk-${2 * chunk - 1}", "bytes=${2 * chunk}-${body.size - 1}"), ranges)
    }

    @Test
    fun `refuses a full 200 answer`() {
        partial = false
        val error = assertThrows(IllegalArgumentException::class.java) { stream().use { it.read() } }
        assertEquals("Invalid server Range response (HTTP 200)", error.message)
    }
}
