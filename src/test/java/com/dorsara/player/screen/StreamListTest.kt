/*
 * Robolectric tests of the stream list in MainActivity: deleting from a row's menu through a
 * confirm dialog, an app link that resolves back to MainActivity and opens the local player, and
 * routing of taps. The routing test swaps the activity's content for StreamsScreen with recording
 * lambdas, so it checks the arguments passed on without running any player.
 */
package com.dorsara.player.screen

import android.content.Intent
import android.view.View
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.dorsara.player.MainActivity
import com.dorsara.player.ObjectBox
import com.dorsara.player.R
import androidx.test.core.app.ActivityScenario
import org.robolectric.Shadows.shadowOf
import com.dorsara.player.entity.Stream
import com.dorsara.player.model.StreamListViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.URLEncoder

@RunWith(RobolectricTestRunner::class)
class StreamListTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val box get() = ObjectBox.boxStore.boxFor(Stream::class.java)

    @After
    fun closeStore() = ObjectBox.boxStore.close()

    /**
     * Opens the only row's menu, picks Delete and answers the confirm dialog with the given
     * button.
     */
    private fun deleteFromMenu(confirm: String) {
        rule.onNodeWithContentDescription("Stream menu").performClick()
        rule.onNodeWithText("Delete").performClick()
        rule.onNodeWithText(confirm).performClick()
        rule.waitForIdle()
    }

    @Test
    fun deleteRemovesTheStreamOnlyOnOk() {
        val id = box.put(Stream(name = "Camera", uri = "rtmp://127.0.0.1/live/cam"))
        rule.waitUntil { rule.onAllNodesWithText("Camera").fetchSemanticsNodes().isNotEmpty() }

        deleteFromMenu("Cancel")
        // Cancel must leave the row in the box.
        assertNotNull(box.get(id))

        deleteFromMenu("OK")
        // Deletion and the list update are waited for, not expected at once.
        rule.waitUntil { box.get(id) == null }
        rule.waitUntil { rule.onAllNodesWithText("Camera").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun appLinkFromTheMenuOpensTheLocalPlayerOfThatStream() {
        val id = box.put(Stream(name = "Camera", uri = "rtmp://127.0.0.1:1/live/cam"))
        rule.waitUntil { rule.onAllNodesWithText("Camera").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Stream menu").performClick()
        rule.onNodeWithText("Play app link").performClick()

        // Robolectric records the started intent instead of launching it; its data carries the
        // stream's id.
        val link = shadowOf(rule.activity).nextStartedActivity
        assertEquals("streamplayer://player.example/play/$id", link.dataString)
        // Resolution goes through the manifest's intent filters and must land on MainActivity.
        val resolved = rule.activity.packageManager.resolveActivity(link, 0)!!.activityInfo.name
        assertEquals(MainActivity::class.java.name, resolved)

        // setClass pins the target; the test passes once the player_afl view shows up within 10 s.
        ActivityScenario.launch<MainActivity>(Intent(link).setClass(rule.activity, MainActivity::class.java)).use {
            var player: View? = null
            // onActivity runs on the main thread, so the lookup is polled from inside waitUntil.
            rule.waitUntil(10_000) { it.onActivity { activity -> player = activity.findViewById(R.id.player_afl) }; player != null }
        }
    }

    @Test
    fun playRoutesHttpPlaylistsToExoAndTheRestToTheLocalPlayer() {
        // The space in the path makes the expected URL encoding visible.
        val hlsUri = "http://127.0.0.1:8080/live/my stream/index.m3u8"
        val license = "http://127.0.0.1:8080/license?kid=1"
        box.put(Stream(name = "Hls", uri = hlsUri, drm_scheme = 1, drm_license_uri = license))
        val rtmpId = box.put(Stream(name = "Rtmp", uri = "rtmp://127.0.0.1/live/stream"))
        val exo = mutableListOf<List<Any>>()
        val local = mutableListOf<Long>()
        // setContent replaces MainActivity's UI with the list alone, using the activity-scoped
        // view model.
        rule.runOnUiThread {
            rule.activity.setContent {
                StreamsScreen(
                    viewModel = ViewModelProvider(rule.activity)[StreamListViewModel::class.java],
                    navigateToExo = { uri, type, drm, lic -> exo += listOf(uri, type, drm, lic) },
                    navigateToLocalPlayer = { local += it },
                    navigateToEditor = {}, navigateToSettings = {}, navigateToVideoWall = {}, showAbout = {},
                )
            }
        }
        rule.waitUntil { rule.onAllNodesWithText("Rtmp").fetchSemanticsNodes().isNotEmpty() }

        rule.onNodeWithText("Hls").performClick()
        rule.onNodeWithText("Rtmp").performClick()

        // URLEncoder with UTF-8 turns the space into '+' and escapes the license query; type is
        // expected as 1 though the Stream was stored with none set, and drm as 1.
        assertEquals(listOf(listOf(URLEncoder.encode(hlsUri, "UTF-8"), 1, 1, URLEncoder.encode(license, "UTF-8"))), exo)
        // Only the RTMP tap reaches the local player, with the stored id; the HLS tap goes only to
        // Exo.
        assertEquals(listOf(rtmpId), local)
    }
}
