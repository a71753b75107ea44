package com.dorsara.libsldp

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The RTMP chunk stream and AMF0 rules that the local player's RTMP path rests on. */
@RunWith(RobolectricTestRunner::class)
class RtmpTest {
    /** A connection past the handshake that records what it sends and the audio messages it gets (time, content hash). */
    private class Receiver(state: RTMP_CONNECTION_STATE) : RtmpConnection(TcpConnection.Config()) {
        val sent = ByteArrayOutputStream()
        val audio = mutableListOf<Pair<Int, Int>>()

        init {
            state_ = state
        }

        override fun Append(data: ByteArray, offset: Int, length: Int) = sent.write(data, offset, length)

        override fun get_message_stream(id: Int): RtmpMessageStream = object : RtmpMessageStream(this, id) {
            override fun processAudioMessage(message: ByteBuffer, ts: Int): Boolean {
                audio += ts to ByteArray(message.position()) { message.get(it) }.contentHashCode()
                return true
            }
        }

        /**
         * Hands each chunk over in two reads, the first one ending inside its header, the way
         * TcpConnection delivers what arrives.
         */
        fun receive(chunks: List<ByteArray>) {
            val buffer = ByteBuffer.allocate(chunks.sumOf { it.size })
            for (piece in chunks.flatMap { listOf(it.copyOf(minOf(5, it.size)), it.copyOfRange(minOf(5, it.size), it.size)) }) {
                buffer.put(piece).flip()
                while (buffer.hasRemaining()) {
                    val before = buffer.remaining()
                    onRecv(buffer)
                    if (buffer.remaining() >= before) break
                }
                buffer.compact()
            }
        }

        /** The messages sent, each (type, body); all go out as single fmt 0 chunks. */
        fun sentMessages(): List<Pair<Int, ByteArray>> {
            val bytes = ByteBuffer.wrap(sent.toByteArray())
            val messages = mutableListOf<Pair<Int, ByteArray>>()
            while (bytes.hasRemaining()) {
                val header = ByteArray(12).also { bytes.get(it) }
                val length = (header[4].toInt() and 0xff shl 16) or (header[5].toInt() and 0xff shl 8) or (header[6].toInt() and 0xff)
                messages += header[7].toInt() to ByteArray(length).also { bytes.get(it) }
            }
            return messages
        }
    }

    private class Chunks {
        val list = mutableListOf<ByteArray>()

        /** One chunk: basic header of 1, 2 or 3 bytes by csid, message header of form fmt. */
        fun chunk(fmt: Int, csid: Int, payload: ByteArray, ts: Long = 0, length: Int = 0, type: Int = 0, msid: Int = 1,
                  extended: Long? = null): Chunks {
            val out = ByteArrayOutputStream()
            when {
                csid < 64 -> out.write(fmt shl 6 or csid)
                csid < 320 -> { out.write(fmt shl 6); out.write(csid - 64) }
                else -> { out.write(fmt shl 6 or 1); out.write((csid - 64) and 0xff); out.write((csid - 64) shr 8) }
            }
            val field = if (extended != null) 0xffffff else ts.toInt()
            if (fmt <= 2) out.write(byteArrayOf((field shr 16).toByte(), (field shr 8).toByte(), field.toByte()))
            if (fmt <= 1) out.write(byteArrayOf((length shr 16).toByte(), (length shr 8).toByte(), length.toByte(), type.toByte()))
            if (fmt == 0) out.write(byteArrayOf(msid.toByte(), (msid shr 8).toByte(), (msid shr 16).toByte(), (msid shr 24).toByte()))
            if (extended != null) out.write(ByteBuffer.allocate(4).putInt(extended.toInt()).array())
            out.write(payload)
            list += out.toByteArray()
            return this
        }

        fun control(type: Int, body: ByteArray) = chunk(0, 2, body, length = body.size, type = type, msid = 0)

        fun int(value: Int): ByteArray = ByteBuffer.allocate(4).putInt(value).array()
    }

    private fun bytes(size: Int, seed: Int) = ByteArray(size) { (seed + it).toByte() }

    @Test
    fun chunkHeaderFormsWithExtendedTimestampsAndChangedChunkSize() {
        val a = bytes(200, 1); val b = bytes(10, 2); val c = bytes(10, 3); val d = bytes(10, 4)
        val f = bytes(200, 5); val g = bytes(10, 6); val e = bytes(300, 7)
        val big = 0x1000000L
        val stream = Chunks().run {
            control(5, int(300)) // window acknowledgement size
            // fmt 0 with an extended timestamp, split at the default chunk size of 128; the fmt 3
            // continuation repeats the extended timestamp
            chunk(0, 4, a.copyOf(128), length = 200, type = 8, extended = big)
            chunk(3, 4, a.copyOfRange(128, 200), extended = big)
            chunk(1, 4, b, ts = 20, length = 10, type = 8) // delta and length
            chunk(2, 4, c, ts = 30) // delta only
            chunk(3, 4, d) // the same delta again
            // a 3-byte basic header (csid 320) interleaved with a 2-byte one (csid 64)
            chunk(0, 320, f.copyOf(128), ts = 5, length = 200, type = 8)
            chunk(0, 64, g, ts = 7, length = 10, type = 8)
            chunk(3, 320, f.copyOfRange(128, 200))
            control(4, byteArrayOf(0, 6, 1, 2, 3, 4)) // ping request
            control(1, int(4096)) // set chunk size: the next message comes in one chunk
            chunk(1, 4, e, length = 300, type = 8, extended = big)
            list
        }
        val receiver = Receiver(RtmpConnection.RTMP_CONNECTION_STATE.RECV_FRAMES)
        receiver.receive(stream)

        assertEquals(
            listOf(0x1000000 to a, 0x1000014 to b, 0x1000032 to c, 0x1000050 to d, 7 to g, 5 to f, 0x2000050 to e)
                .map { (ts, body) -> ts to body.contentHashCode() },
            receiver.audio)
        val sent = receiver.sentMessages()
        assertArrayEquals(byteArrayOf(0, 7, 1, 2, 3, 4), sent.single { it.first == 4 }.second)
        // acknowledgements carry the bytes received so far, one window apart at least
        val acks = sent.filter { it.first == 3 }.map { ByteBuffer.wrap(it.second).int }
        assertTrue(acks.toString(), acks.size >= 2 && acks.zipWithNext().all { (x, y) -> y - x >= 300 } && acks.last() == stream.sumOf { it.size })
    }

    @Test
    fun amf0ValuesReadBackAsWritten() {
        val bb = ByteBuffer.allocate(64)
        RtmpHelper.rtmp_write_number(bb, 1.5)
        RtmpHelper.rtmp_write_string(bb, "live")
        RtmpHelper.rtmp_write_bool(bb, 1)
        RtmpHelper.rtmp_write_null(bb)
        RtmpHelper.rtmp_write_object_start(bb)
        RtmpHelper.rtmp_write_field_name(bb, "code")
        RtmpHelper.rtmp_write_string(bb, "ok")
        RtmpHelper.rtmp_write_field_name(bb, "n")
        RtmpHelper.rtmp_write_number(bb, 2.0)
        RtmpHelper.rtmp_write_object_end(bb)
        val hex = "00 3ff8000000000000 02 0004 6c697665 01 01 05 03 0004 636f6465 02 0002 6f6b 0001 6e 00 4000000000000000 000009"
        assertEquals(hex.replace(" ", ""), bb.array().copyOf(bb.position()).joinToString("") { "%02x".format(it) })

        assertEquals(1.5, RtmpHelper.rtmp_read_number(bb, 0), 0.0)
        assertEquals("live", RtmpHelper.rtmp_read_string(bb, 9))
        assertTrue(RtmpHelper.rtmp_read_bool(bb, 16))
        assertEquals(RtmpHelper.AMF0_NULL, RtmpHelper.rtmp_read_object_type(bb, 18))
        assertEquals(RtmpHelper.AMF0_OBJECT, RtmpHelper.rtmp_read_object_type(bb, 19))
        assertEquals(bb.position() - 19, RtmpHelper.rtmp_skip_field(bb, 19, 0, 0))
        assertEquals("code", RtmpHelper.rtmp_get_field_name(bb, 20))
        assertEquals("ok", RtmpHelper.rtmp_read_string(bb, 26))
        assertEquals("n", RtmpHelper.rtmp_get_field_name(bb, 31))
        assertEquals(2.0, RtmpHelper.rtmp_read_number(bb, 34), 0.0)
        assertNull(RtmpHelper.rtmp_get_field_name(bb, 43))
        // a value of another type, or one that runs past the message, is malformed
        assertThrows(RtmpHelper.RtmpHelperException::class.java) { RtmpHelper.rtmp_read_number(bb, 9) }
        bb.position(12)
        assertThrows(RtmpHelper.RtmpHelperException::class.java) { RtmpHelper.rtmp_read_string(bb, 9) }
    }

    @Test
    fun refusedAuthenticationClosesWithAuthFail() {
        val body = ByteBuffer.allocate(256)
        RtmpHelper.rtmp_write_string(body, "_error")
        RtmpHelper.rtmp_write_number(body, 1.0)
        RtmpHelper.rtmp_write_null(body)
        RtmpHelper.rtmp_write_object_start(body)
        RtmpHelper.rtmp_write_field_name(body, "code")
        RtmpHelper.rtmp_write_string(body, "NetConnection.Connect.Rejected")
        RtmpHelper.rtmp_write_field_name(body, "description")
        RtmpHelper.rtmp_write_string(body, "Authentication failed")
        RtmpHelper.rtmp_write_object_end(body)
        val receiver = Receiver(RtmpConnection.RTMP_CONNECTION_STATE.CONNECT)
        receiver.receive(Chunks().chunk(0, 3, body.array().copyOf(body.position()), length = body.position(), type = 20, msid = 0)
            .list)
        assertEquals(RtmpConnection.RTMP_CONNECTION_STATE.CLOSED, receiver.state_)
        assertEquals(SldpPlayer.Status.AUTH_FAIL, receiver.status_)
    }

    /** A video message: key frame of the codec, packet type, composition offset 0, payload. */
    private fun video(codec: Int, packetType: Int, payload: ByteArray): ByteBuffer =
        ByteBuffer.allocate(5 + payload.size).put((0x10 or codec).toByte()).put(packetType.toByte()).put(ByteArray(3)).put(payload)

    @Test
    fun sequenceHeaderWithoutMetadataSizesTheVideoOrFramesWaitForOne() {
        // HEVC SPS, 1920x1080 4:2:0, one sub-layer that gives its level and not its profile
        val bits = "0000" + "001" + "1" +
            "00000001" + "0110".padEnd(32, '0') + "10010000" + "0".repeat(40) + "01011101" +
            "01" + "0".repeat(14) + "01011101" +
            "1" + "010" + "0".repeat(10) + "11110000001" + "0".repeat(10) + "10000111001" + "0" + "1"
        val sps = byteArrayOf(0x42, 0x01) + bits.chunked(8).map { it.padEnd(8, '0').toInt(2).toByte() }
        fun array(type: Int, nal: ByteArray) = byteArrayOf(type.toByte(), 0, 1, 0, nal.size.toByte()) + nal
        val hvcC = ByteArray(22).also { it[0] = 1; it[21] = 3 } + byteArrayOf(3) +
            array(32, byteArrayOf(0x40, 0x01, 0x0c)) + array(33, sps) + array(34, byteArrayOf(0x44, 0x01, 0xc1.toByte()))
        val hevc = Receiver(RtmpConnection.RTMP_CONNECTION_STATE.RECV_FRAMES)
        assertTrue(RtmpMessageStream(hevc, 1).processVideoMessage(video(12, 0, hvcC), 0))
        assertEquals(listOf(1920, 1080), hevc.videoStream.size.let { listOf(it.width, it.height) })

        // an AVC header that can't be read leaves the stream out, and so the frames after it
        val avc = Receiver(RtmpConnection.RTMP_CONNECTION_STATE.RECV_FRAMES)
        val stream = RtmpMessageStream(avc, 1)
        assertTrue(stream.processVideoMessage(video(7, 0, byteArrayOf(1, 0x64, 0, 0x1f)), 0))
        assertTrue(stream.processVideoMessage(video(7, 1, byteArrayOf(0, 0, 0, 1, 0x65)), 40))
        assertNull(avc.videoStream)
    }
}
