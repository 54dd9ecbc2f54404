/*
 * Supplies an artifact of known size as an InputStream by fetching it in fixed-size HTTP Range
 * requests. Each time the buffer runs out, fill() opens a new connection from connect. It requests
 * the next byte range, checks the status, Content-Range and encoding against the expected size,
 * and buffers the body. Both read overloads serve bytes from that buffer, so a caller may get
 * fewer bytes than it asked for. Network failures are wrapped as UpdateConnectivityException.
 */
package com.belvilio.launcher

import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Objects
import javax.net.ssl.SSLException

/**
 * Each request asks for at most 4 MiB. A 10 MiB artifact therefore takes ranges of 4, 4 and 2 MiB.
 */
const val SERVER_CHUNK_SIZE = 4 * 1024 * 1024

/** Streams a signed update artifact from its expected URL through signed Range chunks. */
class ServerArtifactStream(
    private val size: Long,
    private val connect: () -> HttpURLConnection,
) : InputStream() {

    /**
     * nextOffset is the first artifact byte not yet fetched. offset is the read position inside
     * chunk.
     */
    private var nextOffset = 0L
    private var chunk = ByteArray(0)
    private var offset = 0
    private var closed = false

    init {
        require(size > 0) { "Invalid signed server artifact size" }
    }

    /**
     * Masking with 0xFF turns the signed byte into the range 0 to 255, keeping -1 for end of
     * stream.
     */
    override fun read(): Int = if (fill()) chunk[offset++].toInt() and 0xFF else -1

    override fun read(bytes: ByteArray, start: Int, count: Int): Int {
        Objects.checkFromIndexSize(start, count, bytes.size)
        if (count == 0) return 0
        if (!fill()) return -1
        // Copies only what is left in the current chunk and never starts a new request partway
        // through a call.
        val copied = minOf(count, chunk.size - offset)
        chunk.copyInto(bytes, start, offset, offset + copied)
        offset += copied
        return copied
    }

    override fun close() {
        closed = true
        // Dropping the buffer frees memory. fill() refuses to run once closed is set.
        chunk = ByteArray(0)
    }

    private fun fill(): Boolean {
        if (closed) throw IOException("Server artifact stream is closed")
        if (offset < chunk.size) return true
        if (nextOffset == size) return false
        // With size 10485760 and nextOffset 8388608, length is 2097152 and end is 10485759.
        val length = minOf(size - nextOffset, SERVER_CHUNK_SIZE.toLong()).toInt()
        val end = nextOffset + length - 1
        val connection = connect()
        try {
            // Redirects are not followed, so only the connection from connect can answer the
            // range.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.setRequestProperty("User-Agent", "ZTune-Updater")
            connection.setRequestProperty("Range", "bytes=$nextOffset-$end")
            // Identity encoding keeps the body's byte count equal to the requested range.
            connection.setRequestProperty("Accept-Encoding", "identity")
            val status = try {
                connection.responseCode
            } catch (e: IOException) {
                // Connectivity failures are reported separately from other I/O errors.
                if (e is SocketException || e is SocketTimeoutException || e is UnknownHostException ||
                    e is EOFException || e is SSLException ||
                    (e.message ?: "").startsWith("Unable to tunnel through proxy.")
                ) {
                    throw UpdateConnectivityException("Update download failed: ${e.message}", e)
                }
                throw e
            }
            val contentRange = connection.getHeaderField("Content-Range")
            val contentEncoding = connection.getHeaderField("Content-Encoding")
            // The server must send 206 with exactly "bytes start-end/size". A full 200 body or a
            // mismatched total is rejected.
            require(
                status == HttpURLConnection.HTTP_PARTIAL &&
                    contentRange == "bytes $nextOffset-$end/$size" &&
                    (contentEncoding == null || contentEncoding.equals("identity", ignoreCase = true)),
            ) { "Invalid server Range response (HTTP $status)" }
            val bytes = try {
                // Reading one byte more than expected shows when the server sent too much, since
                // bytes.size would then be length plus one.
                connection.inputStream.use { it.readNBytes(length + 1) }
            } catch (e: IOException) {
                if (e is SocketException || e is SocketTimeoutException || e is UnknownHostException ||
                    e is EOFException || e is SSLException ||
                    (e.message ?: "").startsWith("Unable to tunnel through proxy.")
                ) {
                    throw UpdateConnectivityException("Update download failed: ${e.message}", e)
                }
                throw e
            }
            require(bytes.size == length) { "Server range length does not match the signed artifact size" }
            chunk = bytes
            offset = 0
            // The offsets move only after every check passes, so an exception leaves the stream
            // ready to ask for the same range again.
            nextOffset += length
            return true
        } finally {
            // Each chunk uses its own connection, which is always closed here, whether or not the
            // request worked.
            connection.disconnect()
        }
    }
}
