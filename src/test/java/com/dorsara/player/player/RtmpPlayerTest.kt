/*
 * Plays a live RTMP stream from a local nginx with the RTMP module, published by ffmpeg, through
 * the stored-stream app link, and checks what reaches shadow MediaCodec decoders. The AVC decoder
 * records its codec config buffers at configure time and copies every input frame; the AAC decoder
 * counts non-empty inputs; these lists and the counter are the state the assertions read.
 * NginxRtmp starts once per class: it writes a config, starts nginx, waits until the port accepts,
 * then starts ffmpeg and waits for its output line. A second test covers a stream nobody publishes
 * and a closed port, each toasting and retrying.
 */
package com.dorsara.player.player

import android.content.Intent
import android.graphics.SurfaceTexture
import android.media.MediaCrypto
import android.media.MediaFormat
import android.net.Uri
import android.view.Surface
import android.view.SurfaceView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dorsara.player.MainActivity
import com.dorsara.player.ObjectBox
import com.dorsara.player.entity.Stream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowToast

/**
 * RTMP on the local player: a stream that Debian's nginx (libnginx-mod-rtmp) serves and Debian's
 * ffmpeg publishes (H.264 + AAC), opened through the app link as the app opens a stored stream.
 */
@RunWith(RobolectricTestRunner::class)
class RtmpPlayerTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private var scenario: ActivityScenario<MainActivity>? = null
    /**
     * Filled by decoder callbacks and read by the assertions; the concurrent types let those run
     * on different threads.
     */
    private val videoConfig = CopyOnWriteArrayList<ByteArray>()
    private val videoFrames = CopyOnWriteArrayList<ByteArray>()
    /**
     * Counts AAC inputs that carried data.
     */
    private val audioFrames = AtomicInteger()

    @Before
    fun setUp() {
        // Removes codecs registered earlier in the same process, so only the two below are found.
        ShadowMediaCodec.clearCodecs()
        // 512 * 1024 bytes of input capacity for each encoded video frame, 1024 bytes of output.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(512 * 1024, 1024,
            object : ShadowMediaCodec.CodecConfig.Codec {
                override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
                    // Both keys must be present; !! fails the test if the player configured the
                    // codec without them.
                    listOf("csd-0", "csd-1").forEach { videoConfig.add(format.getByteBuffer(it)!!.bytes()) }
                }

                override fun process(input: ByteBuffer, output: ByteBuffer) {
                    // Copies each input as submitted, so the assertions see the exact bytes the
                    // player sent.
                    videoFrames.add(input.bytes())
                }
            }))
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(8192, 8192) { input, output ->
            if (input.hasRemaining()) audioFrames.incrementAndGet()
            input.position(input.limit())
            // 4096 zero bytes per input: 1024 stereo 16-bit samples, one AAC frame's worth.
            output.put(ByteArray(4096))
        })
        giveInternet()
    }

    @After
    fun tearDown() {
        scenario?.close()
        ObjectBox.boxStore.close()
        setPreferences()
    }

    @Test
    fun nginxStreamPlaysWithMetadataVideoAndAudio() {
        play("rtmp://127.0.0.1:${nginx.port}/live/test")
        assertTrue(rule.spinnerShown())
        // PLAYING hides the spinner
        runClockUntil { !rule.spinnerShown() }
        // More than 10 of each shows both tracks keep flowing, not just their first frames.
        runClockUntil { audioFrames.get() > 10 && videoFrames.size > 10 }
        // the metadata toast: onMetaData as nginx builds it from the publisher's
        val metadata = ShadowToast.getTextOfLatestToast()
        // The toast text is the failure message, so a mismatch shows what arrived; width 320 comes
        // from the publisher's testsrc size=320x240.
        assertTrue(metadata, metadata.contains("\"width\":320") && metadata.contains("\"videocodecid\":7"))
        // SPS and PPS from the AVC sequence header, as start-code NAL units
        assertEquals(2, videoConfig.size)
        assertArrayEquals(byteArrayOf(0, 0, 0, 1), videoConfig[0].copyOf(4))
        // The low 5 bits of the byte after the 4-byte start code are the NAL unit type: 7 must
        // come first, then 8.
        assertEquals(7, videoConfig[0][4].toInt() and 0x1f)
        assertEquals(8, videoConfig[1][4].toInt() and 0x1f)
        // frames reach the decoder as Annex B NAL units, starting with a key frame
        assertArrayEquals(byteArrayOf(0, 0, 0, 1), videoFrames[0].copyOf(4))
        // Searched across all start codes, as one submitted frame can hold several NAL units.
        assertTrue(nalTypes(videoFrames[0]).contains(5))
    }

    @Test
    fun unknownStreamAndMissingServerToastAndRetry() {
        setPreferences(retryInterval = 1)
        // nginx is up but nothing is published under live/missing; the expected toast differs from
        // the closed-port case below.
        play("rtmp://127.0.0.1:${nginx.port}/live/missing")
        runClockUntil { ShadowToast.shownToastCount() == 1 }
        assertEquals("Connection failed", ShadowToast.getTextOfLatestToast())
        // the next attempt after the retry interval fails the same way
        runClockUntil { ShadowToast.shownToastCount() == 2 }
        assertEquals("Connection failed", ShadowToast.getTextOfLatestToast())
        scenario?.close()

        // Binding port 0 and closing the socket leaves a port with nothing listening.
        val closedPort = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        play("rtmp://127.0.0.1:$closedPort/live/test")
        runClockUntil { ShadowToast.shownToastCount() == 3 }
        assertEquals("Could not connect to the server", ShadowToast.getTextOfLatestToast())
        // Count 4 shows the closed-port attempt is retried too.
        runClockUntil { ShadowToast.shownToastCount() == 4 }
    }

    /**
     * Stores a Camera stream with buffering 500, opens it by app link, waits up to 10 s for the
     * player's SurfaceView and gives it a real Surface for video output.
     */
    private fun play(uri: String) {
        val id = ObjectBox.boxStore.boxFor(Stream::class.java).put(Stream(name = "Camera", uri = uri, buffering = 500))
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("streamplayer://player.example/play/$id"),
            ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        val scenario = ActivityScenario.launch<MainActivity>(intent).also { scenario = it }
        // the device creates the player's surface
        var surfaceView: SurfaceView? = null
        rule.waitUntil(10_000) {
            scenario.onActivity { surfaceView = findSurfaceView(it.window.decorView) }
            surfaceView != null
        }
        // Inside onActivity, so the holder callbacks run on the main thread.
        scenario.onActivity { createSurface(surfaceView!!, Surface(SurfaceTexture(false))) }
    }

    /**
     * Reads through a duplicate, copying the remaining bytes without moving the codec buffer's
     * position.
     */
    private fun ByteBuffer.bytes() = ByteArray(remaining()).also { duplicate().get(it) }

    /**
     * Returns the NAL type after each 00 00 01 start code; a 4-byte code matches at its last three
     * bytes. The bound size - 4 keeps it + 3 in range: a 9-byte array checks offsets 0 to 4.
     */
    private fun nalTypes(annexB: ByteArray) =
        (0 until annexB.size - 4).filter { annexB[it].toInt() == 0 && annexB[it + 1].toInt() == 0 && annexB[it + 2].toInt() == 1 }
            .map { annexB[it + 3].toInt() and 0x1f }

    /** nginx with the RTMP module on a free loopback port, and ffmpeg publishing live/test to it. */
    class NginxRtmp : AutoCloseable {
        /**
         * Holds the config, pid, log and nginx output; close() deletes it.
         */
        private val dir: File = Files.createTempDirectory("nginx-rtmp").toFile()
        /**
         * Binds port 0 to learn a free loopback port, then releases it for nginx.
         */
        val port = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        private val nginx: Process
        private val ffmpeg: Process

        init {
            // daemon off and master_process off keep nginx a single process under this Process
            // handle, so destroy() stops it; idle_streams off drops players of unpublished names.
            File(dir, "nginx.conf").writeText("""
                load_module /usr/lib/nginx/modules/ngx_rtmp_module.so;
                daemon off;
                master_process off;
                pid ${dir}/nginx.pid;
                error_log ${dir}/error.log info;
                events { worker_connections 64; }
                rtmp {
                    server {
                        listen 127.0.0.1:$port;
                        application live {
                            live on;
                            idle_streams off;
                        }
                    }
                }
            """.trimIndent())
            // -p makes dir the prefix; the merged output goes to nginx.out, which check prints if
            // startup fails.
            nginx = ProcessBuilder("nginx", "-p", dir.path, "-c", "${dir}/nginx.conf")
                .redirectErrorStream(true).redirectOutput(File(dir, "nginx.out")).start()
            val end = System.currentTimeMillis() + 10_000
            while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
                // Polls every 100 ms for up to 10 s, failing with nginx's output on timeout or if
                // nginx exits.
                check(System.currentTimeMillis() < end && nginx.isAlive) { File(dir, "nginx.out").readText() }
                Thread.sleep(100)
            }
            // -re sends at real-time rate so the stream acts live; -g 25 at 25 fps gives a key
            // frame every second; -t 300 caps the run at 300 s.
            ffmpeg = ProcessBuilder("ffmpeg", "-hide_banner", "-nostdin", "-loglevel", "info", "-re",
                "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25", "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100",
                "-c:v", "libx264", "-preset", "ultrafast", "-tune", "zerolatency", "-g", "25", "-pix_fmt", "yuv420p",
                "-c:a", "aac", "-b:a", "64k", "-t", "300", "-f", "flv", "rtmp://127.0.0.1:$port/live/test")
                .redirectErrorStream(true).start()
            // ffmpeg names its output once the server has accepted the publication
            val log = ffmpeg.inputStream.bufferedReader()
            while (true) {
                // A null line means ffmpeg exited before publishing.
                val line = checkNotNull(log.readLine()) { "ffmpeg ended" }
                if (line.startsWith("Output #0")) break
            }
            // Keeps draining ffmpeg's merged output on a daemon thread, so a full pipe never
            // blocks ffmpeg.
            Thread { runCatching { log.forEachLine { } } }.apply { isDaemon = true }.start()
        }

        override fun close() {
            // Both are signalled first, then each is given up to 5 s, so they shut down in
            // parallel.
            ffmpeg.destroy()
            nginx.destroy()
            ffmpeg.waitFor(5, TimeUnit.SECONDS)
            nginx.waitFor(5, TimeUnit.SECONDS)
            dir.deleteRecursively()
        }
    }

    companion object {
        private lateinit var nginx: NginxRtmp

        @BeforeClass
        @JvmStatic
        fun startServer() {
            nginx = NginxRtmp()
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = nginx.close()
    }
}
