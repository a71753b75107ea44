/*
 * Checks the library's Icecast path against a loopback socket that serves hand-built responses. It
 * covers HttpParser on ICY and HTTP heads, MP3 and ADTS frame splitting with timestamps, ICY
 * metadata removal, and the bit reader's end check. receiveFrames opens a real connection through
 * ConnectionManager, then walks the StreamBuffer handed to onBufferReady until enough frames
 * arrive.
 */
package com.dorsara.libsldp

import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The rules the Icecast path rests on: the response head, the frame split and the bit reader.
 */
@RunWith(RobolectricTestRunner::class)
class IcecastParsingTest {
    /**
     * Holds the ids of the connections that receiveFrames opens, released after each test.
     */
    private val connections = mutableListOf<Int>()
    /**
     * Set by onBufferReady; receiveFrames and the asserts read frames and codec data from it.
     */
    private var buffer: StreamBuffer? = null
    private val icyMeta = CopyOnWriteArrayList<String>()

    private val streamListener = object : StreamListener {
        override fun onStreamInfoReceived(connectionId: Int) {}
        override fun onBufferReady(streamBuffer: StreamBuffer) {
            buffer = streamBuffer
        }
        override fun onBufferRelease(streamBuffer: StreamBuffer) {}
        override fun onStarvation(streamBuffer: StreamBuffer) {}
        override fun onCriticalBuffer(streamBuffer: StreamBuffer, bufferLevel: Long) {}
        override fun onLowBuffer(streamBuffer: StreamBuffer, bufferLevel: Long) {}
    }

    private val playerListener = object : SldpPlayer.PlayerListener {
        override fun getHandler() = Handler(Looper.getMainLooper())
        override fun onConnectionStateChanged(id: Int, state: SldpPlayer.ConnectionState, status: SldpPlayer.Status, meta: JSONObject) {}
        override fun onIcyMeta(id: Int, data: ByteArray) {
            // Metadata blocks are padded with NUL bytes, so trailing NULs are cut before the text
            // is stored.
            icyMeta += String(data).trimEnd('\u0000')
        }
        override fun onPlaybackStateChanged(state: SldpPlayer.PlaybackState, status: SldpPlayer.Status, meta: String) {}
        override fun onRtmpMeta(id: Int, meta: JSONObject) {}
    }

    @After
    fun release() = connections.forEach { ConnectionManager.INSTANCE.releaseConnection(it) }

    /** Serves one client: reads its request head, answers with the bytes and keeps the line open. */
    private fun serve(response: ByteArray): Int {
        // Port 0 picks a free port on loopback, and the thread below accepts a single client.
        val listener = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        thread(isDaemon = true) {
            listener.use {
                it.accept().use { socket ->
                    val input = socket.getInputStream()
                    var tail = 0
                    // Shifts each byte into a 32-bit window until the last four bytes read are CR
                    // LF CR LF, the end of the request head.
                    while (tail != 0x0d0a0d0a) tail = (tail shl 8) or input.read()
                    socket.getOutputStream().write(response)
                    // Holding the socket open keeps the client from seeing end of stream while the
                    // test polls; the daemon flag stops the thread from keeping the JVM alive.
                    Thread.sleep(10_000)
                }
            }
        }
        return listener.localPort
    }

    /** Plays the response through the library's Icecast connection; returns its frames once n are in. */
    private fun receiveFrames(response: ByteArray, n: Int): List<BufferItem> {
        val port = serve(response)
        val id = ConnectionManager.INSTANCE.createConnection(
            StreamConfig(PlayerConfig(), "http://127.0.0.1:$port/radio"), streamListener, playerListener, null)
        connections += id
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // Follows messageIndex + 1 from item 0 until getItem gives null, so only an unbroken
            // run of frames counts.
            val frames = generateSequence(buffer?.getItem(0)) { buffer?.getItem(it.messageIndex + 1) }.toList()
            if (frames.size >= n) return frames
            check(System.currentTimeMillis() < end) { "only ${frames.size} frames" }
            // Advances Robolectric's paused main looper by 100 ms so that messages posted to it
            // run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /**
     * Joins the lines with CRLF and closes them with an empty line; head("ICY 200 OK") gives 14
     * bytes, the 10 characters plus CR LF CR LF.
     */
    private fun head(vararg lines: String) = (lines.joinToString("\r\n") + "\r\n\r\n").toByteArray()

    /**
     * Fills the frame after its header with bytes from 1 to 100, so no filler byte is 0xFF (-1),
     * and each seed gives different content.
     */
    private fun frame(header: ByteArray, size: Int, seed: Int) =
        header + ByteArray(size - header.size) { ((it + seed) % 100 + 1).toByte() }

    @Test
    fun httpParserReadsIcyAndHttpResponseHeads() {
        val parser = HttpParser()
        val icy = head("ICY 200 OK", "content-type: audio/mpeg", "icy-metaint:16000") + byteArrayOf(1, 2, 3)
        // Twenty bytes hold no complete head, so parse returns 0 and complete stays false.
        assertEquals(0, parser.parse(icy, 20))
        assertFalse(parser.complete)
        // With the whole input, parse returns the head's length and leaves the 3 body bytes;
        // icy-metaint is read even with no space after the colon.
        assertEquals(icy.size - 3, parser.parse(icy, icy.size))
        assertTrue(parser.complete)
        assertEquals(200, parser.statusCode)
        assertEquals("audio/mpeg", parser.contentType)
        assertEquals(16000, parser.metadataInterval)

        val missing = head("HTTP/1.0 404 File Not Found", "Content-Type: text/html; charset=utf-8")
        // When the parser is reused, the new head replaces every field: the missing icy-metaint
        // sets the interval back to 0, and the charset parameter is cut from the content type.
        assertEquals(missing.size, parser.parse(missing, missing.size))
        assertEquals(404, parser.statusCode)
        assertEquals("File Not Found", parser.statusText)
        assertEquals("text/html", parser.contentType)
        assertEquals(0, parser.metadataInterval)

        assertEquals(-1, parser.parse("RTMP".toByteArray(), 4))
    }

    @Test
    fun mp3FramesAreSplitAndIcyMetadataIsTakenOut() {
        // MPEG-1 layer III, 128 kbit/s, 44.1 kHz: 417 bytes, 418 with the padding bit
        val frames = (0 until 12).map { frame(byteArrayOf(-1, -5, if (it % 2 == 0) 0x90.toByte() else 0x92.toByte(), 0x44), 417 + it % 2, it) }
        // With 417 and 418 bytes alternating, the 12 frames total 5010 bytes, which split into
        // five 1000-byte chunks and a last chunk of 10.
        val audio = frames.fold(ByteArray(0)) { all, f -> all + f }
        val title = "StreamTitle='Song';".toByteArray().copyOf(32)
        val stream = ByteArrayOutputStream()
        stream.write(head("ICY 200 OK", "content-type: audio/mpeg", "icy-metaint: 1000"))
        audio.toList().chunked(1000).forEachIndexed { i, chunk ->
            stream.write(chunk.toByteArray())
            // After each chunk comes a metadata length byte counted in 16-byte units: 2 announces
            // the 32-byte padded title after the first chunk, and 0 means no metadata.
            if (i == 0) stream.write(byteArrayOf(2) + title) else stream.write(0)
        }

        val received = receiveFrames(stream.toByteArray(), 11)
        // Byte-for-byte equal frames show that the length bytes and the title were cut out of the
        // audio.
        received.forEachIndexed { i, item ->
            assertArrayEquals(frames[i], item.data)
            // Each layer III frame holds 1152 samples, so frame 3 starts at 3 × 1152 × 1000 /
            // 44100 = 78 ms after integer division.
            assertEquals(i * 1152 * 1000L / 44100, item.ts().ptsMs())
        }
        assertEquals("audio/mpeg", buffer!!.mimeType)
        // Delivers pending main-looper messages, such as onIcyMeta, before the title is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("StreamTitle='Song';"), icyMeta)
    }

    @Test
    fun layerOneFramesAreFourByteSlotsLong() {
        // MPEG-1 layer I, 128 kbit/s, 44.1 kHz: 34 slots of 4 bytes, 35 with the padding bit
        val frames = (0 until 8).map { frame(byteArrayOf(-1, -1, if (it % 2 == 0) 0x40 else 0x42, 0x44), 136 + it % 2 * 4, it) }
        val response = head("HTTP/1.0 200 OK", "Content-Type: audio/mpeg") + frames.fold(ByteArray(0)) { all, f -> all + f }

        val received = receiveFrames(response, 7)
        received.forEachIndexed { i, item ->
            assertArrayEquals(frames[i], item.data)
            assertEquals(i * 384 * 1000L / 44100, item.ts().ptsMs())
        }
    }

    @Test
    fun adtsFramesAreSplitAndTheirHeaderGivesTheCodecData() {
        // AAC LC, 44.1 kHz (index 4), 2 channels, no CRC
        fun adts(length: Int) = byteArrayOf(-1, 0xf1.toByte(), 0x50, (0x80 or (length shr 11)).toByte(),
            (length shr 3).toByte(), ((length and 7) shl 5 or 0x1f).toByte(), 0xfc.toByte())
        // The 13-bit frame length, header included, is split over header bytes 3 to 5; for 200
        // those bytes are 0x80, 25 and 0x1f.
        val frames = (0 until 8).map { frame(adts(200 + it), 200 + it, it) }
        val response = head("HTTP/1.0 200 OK", "Content-Type: audio/aac") + frames.fold(ByteArray(0)) { all, f -> all + f }

        // Items hold the payload without the 7-byte header, and codecData is checked for what that
        // header carries.
        val received = receiveFrames(response, 7)
        received.forEachIndexed { i, item ->
            assertArrayEquals(frames[i].copyOfRange(7, frames[i].size), item.data)
            // Each AAC frame holds 1024 samples, so frame 2 starts at 2048000 / 44100 = 46 ms.
            assertEquals(i * 1024 * 1000L / 44100, item.ts().ptsMs())
        }
        val codec = buffer!!.codecData
        assertEquals("audio/mp4a-latm" to 44100, codec.mimeType to codec.sampleRate)
        assertEquals(2, codec.channelCount)
    }

    @Test
    fun bitStreamReaderThrowsAtTheEndOfData() {
        val reader = BitStreamReader(byteArrayOf(0b00111010.toByte(), 0x7f), 1)
        // Exp-Golomb: two leading zeros, then the 1, then the two bits 11 give 2^2 - 1 + 3 = 6.
        assertEquals(6, reader.read_ue()) // 00111
        assertEquals(2, reader.read_uv(3))
        // After eight bits the read throws even though the array holds a second byte, so the test
        // expects the data to end after the first byte when 1 is passed as the second argument.
        assertThrows(BitStreamReader.BitStreamReaderException::class.java) { reader.read_1_bit() }
    }
}
