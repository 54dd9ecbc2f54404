/*
 * Passes a download through unchanged while another update source is still left to try. Once a
 * 30 s grace period is over, a rate so far that would need more than 10 minutes for the expected
 * size throws UpdateConnectivityException, so the flow moves on to the next source.
 */
package com.belvilio.launcher

import java.io.FilterInputStream
import java.io.InputStream
import java.util.concurrent.TimeUnit

class SlowDownloadGuard(
    input: InputStream,
    private val expectedSize: Long,
    private val nanoClock: () -> Long = System::nanoTime,
) : FilterInputStream(input) {
    private val started = nanoClock()
    private var received = 0L

    override fun read(): Int = super.read().also { if (it >= 0) measure(1) }

    override fun read(b: ByteArray, off: Int, len: Int): Int = super.read(b, off, len).also { if (it > 0) measure(it) }

    /**
     * For example, 5 MiB of a 100 MiB file after 40 s projects 800 s, which is too slow.
     */
    private fun measure(count: Int) {
        received += count
        val elapsed = nanoClock() - started
        if (elapsed > GRACE_NANOS && received < expectedSize && elapsed.toDouble() / received * expectedSize > LIMIT_NANOS) {
            throw UpdateConnectivityException("Update download too slow: $received of $expectedSize bytes in ${TimeUnit.NANOSECONDS.toSeconds(elapsed)} s")
        }
    }

    private companion object {
        val GRACE_NANOS = TimeUnit.SECONDS.toNanos(30)
        val LIMIT_NANOS = TimeUnit.MINUTES.toNanos(10).toDouble()
    }
}
