/*
 * Plays SRT and SLDP streams from the stream list and checks failure and retry as toasts. play()
 * resets preferences, gives internet, stores the stream, clicks its row and gives the player's
 * SurfaceView a surface; advance() then steps the clock in 100 ms ticks with real sleeps so
 * connection threads progress. The two no-server tests share assertConnectionFailedAndRetried; the
 * third acts as the WebSocket server, reading the upgrade request and refusing it with 403 to show
 * a refusal is not retried.
 */
package com.dorsara.player.player

import android.graphics.SurfaceTexture
import android.os.Looper
import android.util.Base64
import android.view.Surface
import android.view.SurfaceView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dorsara.player.MainActivity
import com.dorsara.player.ObjectBox
import com.dorsara.player.R
import com.dorsara.player.entity.Stream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.time.Duration

/**
 * SRT and SLDP streams opened on the local player: SrtConnection through the native stand-in
 * (stubs/srt), SldpConnection's WebSocket upgrade against loopback servers.
 */
@RunWith(RobolectricTestRunner::class)
class SrtSldpPlayerTest {
    /**
     * The rule launches MainActivity before each test, so play() starts from the list.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun closeStore() = ObjectBox.boxStore.close()

    /**
     * Puts the settings at their defaults (retry after 3 s, network check on), gives the device a
     * network with internet access, stores the stream, plays it from the list and hands the
     * player's SurfaceView a surface.
     */
    private fun play(stream: Stream) {
        setPreferences()
        giveInternet()
        ObjectBox.boxStore.boxFor(Stream::class.java).put(stream)
        // The new row must be composed before it can be clicked.
        rule.waitUntil { rule.onAllNodesWithText(stream.name!!).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(stream.name!!).performClick()
        rule.waitUntil(5_000) { rule.activity.findViewById<SurfaceView>(R.id.surface_view) != null }
        createSurface(rule.activity.findViewById<SurfaceView>(R.id.surface_view)!!, Surface(SurfaceTexture(0)))
    }

    /** Advances the clock in 100 ms steps (letting the connection threads run) until [done]. */
    private fun advance(ms: Long, done: () -> Boolean): Boolean {
        // ms / 100 ticks, e.g. 3 000 gives 30; done is checked after each tick and once more at
        // the end, so a value below 100 still gets one check.
        repeat((ms / 100).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // 50 ms of real time per 100 ms of clock: 3 000 ms of clock take about 1.5 s of wall
            // time.
            Thread.sleep(50)
            if (done()) return true
        }
        return done()
    }

    /** The connection-failed toast, nothing more until the retry interval (3 s) is over, then again. */
    private fun assertConnectionFailedAndRetried() {
        val failed = rule.activity.getString(R.string.connection_status_conn_fail)
        assertTrue(advance(3_000) { ShadowToast.shownToastCount() == 1 })
        assertEquals(failed, ShadowToast.getTextOfLatestToast())
        // 2 800 ms after the first toast stays under the 3 s interval, so no second toast may come
        // yet; the next 3 000 cover the retry.
        assertFalse(advance(2_800) { ShadowToast.shownToastCount() > 1 })
        assertTrue(advance(3_000) { ShadowToast.shownToastCount() == 2 })
        assertEquals(failed, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun srtStreamFailsThroughTheStandInAndRetries() {
        // Binds and releases a port, so nothing listens there.
        val port = ServerSocket(0).use { it.localPort }
        // Fills all SRT fields of Stream, so their handling runs too; the call must still fail
        // with no listener.
        play(Stream(name = "Srt", uri = "srt://127.0.0.1:$port", srt_mode = 0, passphrase = "secret-passphrase",
            pbkeylen = 16, latency = 2000, maxbw = 0, streamid = "live/cam"))
        assertConnectionFailedAndRetried()
    }

    @Test
    fun sldpStreamWithoutServerFailsAndRetries() {
        val port = ServerSocket(0).use { it.localPort }
        play(Stream(name = "Sldp", uri = "sldp://127.0.0.1:$port/live/stream"))
        assertConnectionFailedAndRetried()
    }

    @Test
    fun sldpSendsTheUpgradeAndARefusalEndsWithoutRetry() {
        ServerSocket(0).use { server ->
            server.soTimeout = 100
            play(Stream(name = "Sldp", uri = "ws://127.0.0.1:${server.localPort}/live/stream"))
            lateinit var request: List<String>
            assertTrue(advance(3_000) {
                try {
                    server.accept().use { socket ->
                        val reader = socket.getInputStream().bufferedReader(Charsets.ISO_8859_1)
                        // Reads header lines up to the blank line ending the request; ISO-8859-1
                        // maps each byte to one char.
                        request = generateSequence { reader.readLine()?.takeIf { it.isNotEmpty() } }.toList()
                        socket.getOutputStream().write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".toByteArray())
                        socket.getOutputStream().flush()
                        // Advances up to 1 s with the socket still open, so the player reads the
                        // refusal and toasts before it closes.
                        advance(1_000) { ShadowToast.shownToastCount() > 0 }
                    }
                    true
                } catch (_: SocketTimeoutException) {
                    false
                }
            })
            assertEquals("GET /live/stream HTTP/1.1", request[0])
            // Names lowercased for lookup; values come after the first colon only, so Host keeps
            // its own colon and port.
            val headers = request.drop(1).associate { it.substringBefore(':').lowercase() to it.substringAfter(':').trim() }
            assertEquals("127.0.0.1:${server.localPort}", headers["host"])
            assertEquals("websocket", headers["upgrade"])
            assertEquals("Upgrade", headers["connection"])
            assertEquals("13", headers["sec-websocket-version"])
            // The handshake key must decode to 16 bytes.
            assertEquals(16, Base64.decode(headers["sec-websocket-key"], Base64.DEFAULT).size)

            assertEquals(rule.activity.getString(R.string.connection_status_fail,
                """{"statusCode":403,"statusText":"Forbidden"}"""), ShadowToast.getTextOfLatestToast())
            // no retry: no second connection and no second toast after the retry interval
            assertFalse(advance(5_000) {
                try {
                    server.accept().close(); true
                } catch (_: SocketTimeoutException) {
                    false
                }
            })
            assertEquals(1, ShadowToast.shownToastCount())
        }
    }
}
