/*
 * Drives SlowDownloadGuard with a hand-set clock. Each guard reads the field now once when it is
 * built, as its start, and again on every counted read, so the tests move time by assigning now
 * before each read.
 */
package com.belvilio.launcher

import java.io.ByteArrayInputStream
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class SlowDownloadGuardTest {
    private var now = 0L
    private val data = ByteArray(100) { it.toByte() }

    private fun guard() = SlowDownloadGuard(ByteArrayInputStream(data), data.size.toLong()) { now }

    @Test
    fun `passes bytes through while the download keeps pace or is in its grace period`() {
        val stream = guard()
        val buffer = ByteArray(100)
        now = TimeUnit.SECONDS.toNanos(29)
        assertEquals(10, stream.read(buffer, 0, 10))
        // At 60 s with 50 of 100 bytes, the projection is 60 / 50 * 100 = 120 s, well under ten
        // minutes.
        now = TimeUnit.SECONDS.toNanos(60)
        assertEquals(40, stream.read(buffer, 10, 40))
        // This read reaches the expected size, so the projection check no longer applies.
        assertEquals(50, stream.readNBytes(buffer, 50, 50))
        assertArrayEquals(data, buffer)
    }

    @Test
    fun `gives up after the grace period when the rate projects more than ten minutes`() {
        val stream = guard()
        // Five bytes after 31 s project 31 / 5 * 100 = 620 s, just over the 600 s limit.
        now = TimeUnit.SECONDS.toNanos(31)
        assertThrows(UpdateConnectivityException::class.java) { stream.read(ByteArray(5)) }
        // This guard is built while now is 31 s, so its start is 31 s. At 62 s, one byte after 31
        // s projects 3100 s.
        val single = guard()
        now = TimeUnit.SECONDS.toNanos(62)
        assertThrows(UpdateConnectivityException::class.java) { single.read() }
    }
}
