/*
 * Robolectric tests of the ExoPlayer screen and of buildMediaSource. ExoScreenTest has ffmpeg
 * write a short HLS stream to a temporary folder and serves it from a loopback HttpServer that
 * logs each request. It then stores a Stream for it in ObjectBox, taps the row in MainActivity and
 * drives the found PlayerView's ExoPlayer through ready, lifecycle stop and resume, and back
 * navigation. ExoMediaSourceTest calls buildMediaSource directly and reads private fields by
 * reflection to check the MediaSource class and DrmSessionManager picked for each type and DRM
 * setting.
 */
package com.dorsara.player.screen

import android.app.Application
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.DrmSessionManager
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.PlayerView
import com.dorsara.player.MainActivity
import com.dorsara.player.ObjectBox
import com.dorsara.player.entity.Stream
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.time.Duration
import java.util.Collections
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The compose rule launches MainActivity before each test body; the test then writes straight into
 * ObjectBox.boxStore and expects the running list to show the new row.
 */
@RunWith(RobolectricTestRunner::class)
class ExoScreenTest {

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Set only by serveHls; stays null in tests that serve nothing, so tearDown's stop is skipped.
     */
    private var server: HttpServer? = null

    @After
    fun tearDown() {
        // stop(0) closes the server with no grace delay; the store is closed after every test,
        // passing or failing.
        server?.stop(0)
        ObjectBox.boxStore.close()
    }

    /** HLS files made by ffmpeg, served from 127.0.0.1; returns the base url and the request log. */
    private fun serveHls(): Pair<String, MutableList<String>> {
        // Holds the playlist and its segments; the server resolves every request against this one
        // folder.
        val dir = Files.createTempDirectory("hls").toFile()
        // Four seconds of test pattern and a 440 Hz tone, H.264 and AAC, one keyframe every 25
        // frames (1 s at 25 fps), cut into 2-second VOD segments: 4 / 2 gives about two segments.
        // Needs ffmpeg on the PATH.
        val ffmpeg = ProcessBuilder(
            "ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25",
            "-f", "lavfi", "-i", "sine=frequency=440", "-t", "4",
            "-c:v", "libx264", "-pix_fmt", "yuv420p", "-g", "25", "-c:a", "aac",
            "-f", "hls", "-hls_time", "2", "-hls_playlist_type", "vod",
            File(dir, "index.m3u8").path
        ).redirectErrorStream(true).start()
        // Output is read to the end before waitFor so the process cannot block on a full pipe;
        // stderr is merged into it.
        val log = ffmpeg.inputStream.bufferedReader().readText()
        // A nonzero exit code fails the test with ffmpeg's output as the message.
        assertEquals(log, 0, ffmpeg.waitFor())

        // Synchronized because the handler adds from the server's threads while the test thread
        // reads.
        val requests = Collections.synchronizedList(mutableListOf<String>())
        // Port 0 lets the system choose a free port; backlog 0 takes the system default.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                requests.add(ex.requestURI.rawPath + "?" + ex.requestURI.rawQuery)
                // Only the last decoded path segment is used and the query is ignored, so
                // /live/index.m3u8 and any segment resolved next to it map to files in dir.
                val file = File(dir, ex.requestURI.path.substringAfterLast('/'))
                if (file.isFile) {
                    ex.sendResponseHeaders(200, file.length())
                    ex.responseBody.use { file.inputStream().copyTo(it) }
                } else {
                    // A length of -1 means the 404 has no body.
                    ex.sendResponseHeaders(404, -1)
                }
                ex.close()
            }
            start()
        }
        return "http://127.0.0.1:${server!!.address.port}" to requests
    }

    /**
     * Depth-first search of the view tree; returns the first PlayerView found, or null.
     */
    private fun findPlayerView(view: View): PlayerView? = when (view) {
        is PlayerView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findPlayerView(view.getChildAt(it)) }
        else -> null
    }

    /** Lets the player's threads work: the main looper and the clock move on, real time passes. */
    private fun runUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            // idleFor moves the main looper's clock on 10 ms and runs due tasks for the player's
            // main-thread messages; the real sleep gives loader threads time to fetch over the
            // socket.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
        assertTrue(condition())
    }

    @Test
    fun hlsStreamFromTheListReachesReadyStopsStartsAndIsReleased() {
        val (base, requests) = serveHls()
        // a query with an escaped character: the uri must reach the player exactly as stored
        val uri = "$base/live/index.m3u8?token=a%2Bb"
        // Type 1 selects HLS, as typePicksTheMediaSource checks.
        ObjectBox.boxStore.boxFor(Stream::class.java).put(Stream(name = "Loopback HLS", uri = uri, type = 1))

        compose.waitUntil(10_000) { compose.onAllNodesWithText("Loopback HLS").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Loopback HLS").performClick()
        compose.waitForIdle()

        // The player is the one placed in the window by the tap; the !! fails the test if no
        // PlayerView was added.
        val player = findPlayerView(compose.activity.window.decorView)!!.player as ExoPlayer
        // Compared as a string, so any re-escaping of the query would fail here.
        assertEquals(uri, player.currentMediaItem!!.localConfiguration!!.uri.toString())
        runUntil { player.playbackState == Player.STATE_READY }
        // playWhenReady true means playback begins without a play tap.
        assertTrue(player.playWhenReady)
        assertTrue(player.currentTracks.containsType(C.TRACK_TYPE_VIDEO))
        assertTrue(player.currentTracks.containsType(C.TRACK_TYPE_AUDIO))
        // The first request must be the playlist, with its escaped query arriving unchanged.
        assertEquals("/live/index.m3u8?token=a%2Bb", requests.first())

        // CREATED runs onPause and onStop; the player must already be idle when the call returns,
        // with no waiting.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        assertEquals(Player.STATE_IDLE, player.playbackState)
        // Back in RESUMED the player must prepare again and load anew, hence the polling wait.
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        runUntil { player.playbackState == Player.STATE_READY }

        // Back must release the player and return to the list, where the stored row still shows.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
        assertTrue(player.isReleased)
        compose.onNodeWithText("Loopback HLS").assertExists()
    }

}

/** The media source ExoScreen builds for a stream's type and DRM settings. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ExoMediaSourceTest {

    /**
     * getDeclaredField searches only the concrete class of the source, not its superclasses;
     * isAccessible opens the private field.
     */
    private fun drmOf(source: MediaSource): DrmSessionManager =
        source.javaClass.getDeclaredField("drmSessionManager").apply { isAccessible = true }
            .get(source) as DrmSessionManager

    /**
     * Same reflective read on any object, used to reach fields of DefaultDrmSessionManager and of
     * its callback.
     */
    private fun Any.field(name: String): Any? =
        javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

    @Test
    fun typePicksTheMediaSource() {
        val uri = Uri.parse("http://127.0.0.1/stream")
        assertTrue(buildMediaSource(uri, 1, 0, "") is HlsMediaSource)
        assertTrue(buildMediaSource(uri, 2, 0, "") is DashMediaSource)
        assertTrue(buildMediaSource(uri, 3, 0, "") is ProgressiveMediaSource)
        // Type 0 matches none of the three and must throw.
        assertThrows(IllegalArgumentException::class.java) { buildMediaSource(uri, 0, 0, "") }
    }

    @Test
    fun drmSchemeWithLicenseUrlBuildsItsSessionManager() {
        val uri = Uri.parse("http://127.0.0.1/stream.mpd")
        val license = "http://127.0.0.1/license?id=7"
        // Each DRM code is paired with the scheme UUID its session manager must carry.
        for ((drm, scheme) in listOf(1 to C.WIDEVINE_UUID, 2 to C.CLEARKEY_UUID, 3 to C.PLAYREADY_UUID)) {
            // The cast fails the test if any other manager type comes back.
            val manager = drmOf(buildMediaSource(uri, 2, drm, license)) as DefaultDrmSessionManager
            assertEquals(scheme, manager.field("uuid"))
            assertEquals(license, manager.field("callback")!!.field("defaultLicenseUrl"))
        }
        // a scheme without a license url, or no scheme, plays without DRM
        assertSame(DrmSessionManager.DRM_UNSUPPORTED, drmOf(buildMediaSource(uri, 2, 1, "")))
        assertSame(DrmSessionManager.DRM_UNSUPPORTED, drmOf(buildMediaSource(uri, 2, 0, license)))
    }
}
