/*
 * Drives the app's player end to end under Robolectric. Tests launch MainActivity by a play app
 * link for a stored Stream or by a stream URI, hand the player's SurfaceView a surface, then
 * advance the main looper with runClockUntil while real loopback sockets deliver bytes. Audio
 * playback is proven by the bytes that reach DeviceAudioTrack from the shadow MediaCodec decoders
 * registered before each test, fed by an IcecastServer started once per class. Failure paths use
 * unused ports or listening ServerSockets and count toasts and accepted connections. Teardown
 * closes the scenario and the box store and restores default preferences, so no test leaks state
 * into the next.
 */
package com.dorsara.player.player

import android.content.Context
import android.content.Intent
import android.graphics.SurfaceTexture
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.Surface
import android.view.SurfaceView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dorsara.player.MainActivity
import com.dorsara.player.ObjectBox
import com.dorsara.player.entity.Stream
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

/**
 * Registers DeviceAudioTrack as a shadow for every test here; its WRITTEN counter and BUFFER_BYTES
 * are what the play tests measure.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceAudioTrack::class])
class LocalPlayerTest {
    /**
     * An empty rule owns no activity, so each test launches its own through ActivityScenario or
     * Robolectric and the rule only queries semantics and waits.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Kept so close() can shut the activity a test launched; launchLocalPlayer and the view-intent
     * test set it, and it stays null in the tests that launch otherwise.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun registerDecoders() {
        // Stand-in decoders: each frame gives one frame of 16-bit stereo silence
        ShadowMediaCodec.addDecoder("audio/mpeg", pcmDecoder(1152))
        // 1152 and 1024 are the samples per frame of MPEG audio layer III and of AAC, so each
        // input yields one frame's worth of output.
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", pcmDecoder(1024))
        // The counter is static and would otherwise carry bytes over from the previous test and
        // meet the playback check early.
        DeviceAudioTrack.WRITTEN.set(0)
        // Robolectric's network lacks internet capability and the player checks it before
        // connecting, so every test starts with a network that has it.
        giveInternet()
    }

    @After
    fun close() {
        scenario?.close()
        // Closed after the activity, so nothing still uses the store when it shuts.
        ObjectBox.boxStore.close()
        // Writes the default retry interval and network-check values back, undoing setPreferences
        // calls made inside a test.
        setPreferences()
    }

    /**
     * Each call consumes the whole input and writes samples × 4 zero bytes (2 channels × 2 bytes);
     * e.g. 1152 samples give 4608 bytes, within the 8192-byte output capacity.
     */
    private fun pcmDecoder(samples: Int) = ShadowMediaCodec.CodecConfig(8192, 8192) { input, output ->
        input.position(input.limit())
        output.put(ByteArray(samples * 4))
    }

    /**
     * Stores a Stream with buffering 500 for uri, opens MainActivity through the play link
     * carrying its new id, and records the scenario for close().
     */
    private fun launchLocalPlayer(uri: String): ActivityScenario<MainActivity> {
        // put returns the assigned id, which becomes the link's last path segment.
        val id = ObjectBox.boxStore.boxFor(Stream::class.java).put(Stream(name = "Radio", uri = uri, buffering = 500))
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("streamplayer://player.example/play/$id"),
            ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        return ActivityScenario.launch<MainActivity>(intent).also { scenario = it }
    }

    /** The device creates the player's surface. */
    private fun createSurface(scenario: ActivityScenario<MainActivity>, surface: Surface? = null) =
        createSurface(surface) {
            var surfaceView: SurfaceView? = null
            // onActivity runs the block on the main thread and returns afterwards, so the found
            // view is read back through the captured var.
            scenario.onActivity { surfaceView = findSurfaceView(it.window.decorView) }
            surfaceView
        }

    /**
     * Polls find for up to 10 000 ms until a SurfaceView exists, then fires surfaceCreated on its
     * holder; a null surface, as in the audio tests, still triggers the callbacks.
     */
    private fun createSurface(surface: Surface? = null, find: () -> SurfaceView?) {
        var surfaceView: SurfaceView? = null
        rule.waitUntil(10_000) {
            surfaceView = find()
            surfaceView != null
        }
        // waitUntil returns only after find gave a non-null view, so surfaceView is set here.
        createSurface(surfaceView!!, surface)
    }

    /**
     * Shared audio check: the spinner is up right after launch, goes away, and then more than
     * DeviceAudioTrack.BUFFER_BYTES bytes must be written.
     */
    private fun playsToTheTrack(mount: String) {
        createSurface(launchLocalPlayer("http://127.0.0.1:${server.port}/$mount"))
        // Checked before any clock advance, while the player is still connecting.
        assertTrue(rule.spinnerShown())
        runClockUntil { !rule.spinnerShown() }
        runClockUntil { DeviceAudioTrack.WRITTEN.get() > DeviceAudioTrack.BUFFER_BYTES }
    }

    @Test
    fun mp3StreamPlaysAndShowsTheIcyTitle() {
        // Set before launching, so the title is on the mount when the player connects.
        server.setTitle("radio.mp3", "Test Title")
        playsToTheTrack("radio.mp3")
        runClockUntil { ShadowToast.showedToast("Test Title") }
    }

    @Test
    fun aacStreamPlays() = playsToTheTrack("radio.aac")

    @Test
    fun failedConnectionToastsAndRetriesAfterTheInterval() {
        val uri = "http://127.0.0.1:${freePort()}/radio.mp3"
        setPreferences(retryInterval = 1)
        createSurface(launchLocalPlayer(uri))
        // Toast count 1 is the first failure; count 2 can only come from a second attempt, which
        // proves retrying.
        runClockUntil { ShadowToast.shownToastCount() == 1 }
        assertEquals("Could not connect to the server", ShadowToast.getTextOfLatestToast())
        runClockUntil { ShadowToast.shownToastCount() == 2 }
        // Toasts keep counting across both launches, so the next failure is number 3.
        scenario?.close()

        // interval 0: no new attempt
        setPreferences(retryInterval = 0)
        createSurface(launchLocalPlayer(uri))
        runClockUntil { ShadowToast.shownToastCount() == 3 }
        // Five seconds of clock, one of wall time, then five more: any scheduled retry would have
        // had both clock and real time to produce a fourth toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(3, ShadowToast.shownToastCount())
    }

    @Test
    fun withoutNetworkItToastsAndConnectsOnceTheNetworkIsBackOrTheCheckIsBypassed() {
        val connectivity = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)!!
        // Capabilities without NET_CAPABILITY_INTERNET make the active network count as offline.
        val dropInternet = { shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance()) }
        dropInternet()
        // A real listener counts connections, so a skipped attempt can be told apart from a failed
        // one.
        ServerSocket(0, 5, InetAddress.getByName("127.0.0.1")).use { listener ->
            val uri = "http://127.0.0.1:${listener.localPort}/radio.mp3"
            val accepted = AtomicInteger()
            thread(isDaemon = true) {
                // Accepts and closes each connection, counting it; when use closes the listener,
                // accept throws and runCatching ends the loop quietly.
                runCatching { while (true) listener.accept().use { accepted.incrementAndGet() } }
            }
            createSurface(launchLocalPlayer(uri))
            runClockUntil { ShadowToast.showedToast("Network unavailable") }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            Thread.sleep(1000)
            // Zero accepts after the offline toast shows the network check stops the attempt
            // before any socket opens.
            assertEquals(0, accepted.get())
            // the next try after the retry interval finds the network back
            giveInternet()
            runClockUntil { accepted.get() == 1 }
            scenario?.close()

            dropInternet()
            setPreferences(bypassNetworkCheck = true)
            createSurface(launchLocalPlayer(uri))
            // With internet dropped again, bypassNetworkCheck makes the player connect anyway,
            // giving the second accept.
            runClockUntil { accepted.get() == 2 }
        }
    }

    @Test
    fun unknownStreamIdGoesBackToTheList() {
        // 4242 matches no stored Stream; the test passes once the list's New stream button is on
        // screen.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("streamplayer://player.example/play/4242"),
            ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        scenario = ActivityScenario.launch(intent)
        rule.waitUntil(10_000) {
            rule.onAllNodesWithContentDescription("New stream").fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun appLinkToTheRunningAppOpensThePlayerOfItsStream() {
        ServerSocket(0, 5, InetAddress.getByName("127.0.0.1")).use { listener ->
            val accepted = AtomicInteger()
            thread(isDaemon = true) { runCatching { listener.accept().use { accepted.incrementAndGet() } } }
            val id = ObjectBox.boxStore.boxFor(Stream::class.java)
                .put(Stream(name = "Radio", uri = "http://127.0.0.1:${listener.localPort}/radio.mp3"))
            // A Robolectric controller instead of ActivityScenario, so newIntent can deliver a
            // second intent to the already created activity.
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
            try {
                rule.waitUntil(10_000) {
                    rule.onAllNodesWithContentDescription("New stream").fetchSemanticsNodes().isNotEmpty()
                }
                // the list's "play by app link" reaches the singleTask activity as a new intent
                activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("streamplayer://player.example/play/$id")))
                createSurface {
                    // Idling the main looper on each poll lets the new intent be handled and the
                    // player screen built before the search.
                    shadowOf(Looper.getMainLooper()).idle()
                    findSurfaceView(activity.get().window.decorView)
                }
                runClockUntil { accepted.get() == 1 }
            } finally {
                // Runs even when a wait fails; scenario stays null in this test, so close() leaves
                // this activity to this line.
                activity.pause().stop().destroy()
            }
        }
    }

    @Test
    fun streamUriOfAViewIntentPlaysWithoutItsPlayerOptions() {
        ServerSocket(0, 5, InetAddress.getByName("127.0.0.1")).use { listener ->
            val request = AtomicReference<String>()
            thread(isDaemon = true) {
                runCatching {
                    listener.accept().use { request.set(it.getInputStream().bufferedReader().readLine()) }
                }
            }
            val intent = Intent(Intent.ACTION_VIEW,
                Uri.parse("ws://127.0.0.1:${listener.localPort}/live/cam?buffering=700&token=abc&steady=1"),
                ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            val scenario = ActivityScenario.launch<MainActivity>(intent).also { scenario = it }
            // video needs a surface
            createSurface(scenario, Surface(SurfaceTexture(false)))
            runClockUntil { request.get() != null }
            // The ws URI is requested as an HTTP/1.1 GET of its path with buffering=700 and
            // steady=1 removed.
            assertEquals("GET /live/cam?token=abc HTTP/1.1", request.get())
        }
    }

    companion object {
        /**
         * One server for all tests of the class; startServer fills it before any test runs.
         */
        private lateinit var server: IcecastServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = IcecastServer()
            // Each source is a mount name, its content type and encoding arguments, giving the MP3
            // and the ADTS AAC streams the two play tests use.
            server.addSource("radio.mp3", "audio/mpeg", "-c:a", "libmp3lame", "-b:a", "128k", "-f", "mp3")
            server.addSource("radio.aac", "audio/aac", "-c:a", "aac", "-b:a", "96k", "-f", "adts")
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.close()
    }
}
