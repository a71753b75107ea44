/*
 * Robolectric tests of the stream editor opened from MainActivity's list. They fill fields found
 * by label, press Done and check which Stream rows ObjectBox holds or which error each field
 * shows. The helpers rely on order: openNewStream waits for an enabled Done before any typing,
 * type clears a field before writing, and backAtList waits until the list is back and no URL field
 * remains. Other tests cover the discard dialog, a pasted SRT URL whose query fills its options,
 * and deleting from the TV layout.
 */
package com.dorsara.player.screen

import android.app.UiModeManager
import android.content.res.Configuration
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.dorsara.player.MainActivity
import com.dorsara.player.ObjectBox
import com.dorsara.player.entity.Stream
import io.objectbox.Box
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StreamEditorTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so every access looks the box up again in the current store.
     */
    private val box: Box<Stream> get() = ObjectBox.boxStore.boxFor(Stream::class.java)

    @After
    fun closeStore() = ObjectBox.boxStore.close()

    private fun field(label: String): SemanticsNodeInteraction =
        rule.onNode(hasText(label) and hasSetTextAction()).performScrollTo()

    private fun type(label: String, text: String) {
        field(label).performTextClearance()
        // Clearing always runs so the old value is replaced; an empty text needs no input after
        // that.
        if (text.isNotEmpty()) field(label).performTextInput(text)
    }

    /**
     * Opens a dropdown by its label, then taps the entry with the given text.
     */
    private fun choose(dropdown: String, entry: String) {
        rule.onNodeWithText(dropdown).performScrollTo().performClick()
        rule.onNodeWithText(entry).performClick()
    }

    private fun count(matcher: SemanticsMatcher) = rule.onAllNodes(matcher).fetchSemanticsNodes().size

    private fun openNewStream() {
        rule.onNodeWithContentDescription("New stream").performClick()
        // The enabled Done button is taken as the sign the editor is ready.
        rule.waitUntil(5_000) { count(hasContentDescription("Done") and isEnabled()) == 1 }
    }

    private fun save() = rule.onNodeWithContentDescription("Done").performClick()

    private fun backAtList() = rule.waitUntil(5_000) {
        // Back at the list means one New stream button and no URL field left.
        count(hasContentDescription("New stream")) == 1 && count(hasText("URL")) == 0
    }

    @Test
    fun newStreamIsStoredAndListed() {
        openNewStream()
        type("URL", "rtmp://127.0.0.1/live/stream")
        type("Buffering", "1500")
        save()
        rule.waitUntil(5_000) { box.count() == 1L }
        val stored = box.all.single()
        // A blank name takes the host; only RTMP's own options are kept.
        assertEquals("127.0.0.1", stored.name)
        assertEquals("rtmp://127.0.0.1/live/stream", stored.uri)
        assertEquals(1500, stored.buffering)
        assertNull(stored.passphrase)
        backAtList()
        rule.onNodeWithText("rtmp://127.0.0.1/live/stream").assertExists()
    }

    @Test
    fun saveRefusesEachInvalidCaseAtItsField() {
        openNewStream()
        // Each URL is paired with part of the error it must show: empty, a space in the host, no
        // host, no scheme, an unsupported scheme, an RTMP path with one segment and an SRT URL
        // with no port.
        val uriCases = listOf(
            "" to "Enter a URL",
            "rtmp://a b/live/x" to "Illegal character",
            "rtmp:/live/stream" to "The URL has no host",
            "//127.0.0.1/live/stream" to "The URL has no scheme",
            "ftp://127.0.0.1/live/stream" to "This URL scheme is not supported",
            "rtmp://127.0.0.1/live" to "The URL needs an application and a stream name",
            "srt://127.0.0.1" to "The URL has no port",
        )
        for ((uri, message) in uriCases) {
            type("URL", uri)
            save()
            // substring because the shown error may carry more text around the expected part.
            rule.onNode(hasText(message, substring = true) and hasSetTextAction()).assertExists()
        }
        // A valid SRT URL, so the next errors come only from the passphrase, allowed from 10 to 79
        // characters: "short" has 5, the repeat has 80.
        type("URL", "srt://127.0.0.1:9000")
        for ((passphrase, message) in listOf(
            "short" to "The passphrase is shorter than 10 characters",
            "p".repeat(80) to "The passphrase is longer than 79 characters",
        )) {
            type("Passphrase", passphrase)
            save()
            rule.onNode(hasText(message) and hasSetTextAction()).assertExists()
        }
        // Passphrase emptied so only the stream id, 513 characters against a limit of 512, is
        // wrong.
        type("Passphrase", "")
        type("Stream ID", "s".repeat(513))
        save()
        rule.onNode(hasText("The streamid is longer than 512 characters") and hasSetTextAction())
            .assertExists()

        // An HTTP URL with Widevine chosen and no license URL must mark the License URL field with
        // error semantics.
        type("URL", "http://127.0.0.1/live/index.m3u8")
        choose("DRM", "Widevine")
        save()
        field("License URL").assert(SemanticsMatcher.keyIsDefined(SemanticsProperties.Error))
        // None of the refused saves may have stored a row.
        assertEquals(0L, box.count())
    }

    @Test
    fun backAsksToDiscardOnlyWhenChanged() {
        openNewStream()
        // With nothing changed, Cancel returns to the list with no dialog.
        rule.onNodeWithContentDescription("Cancel").performClick()
        backAtList()

        openNewStream()
        type("URL", "sldp://127.0.0.1/live/stream")
        rule.onNodeWithContentDescription("Cancel").performClick()
        rule.onNodeWithText("Discard changes?").assertExists()
        // The dialog's Cancel keeps the editor open with the typed URL intact.
        rule.onNodeWithText("Cancel").performClick()
        rule.onNodeWithText("Discard changes?").assertDoesNotExist()
        field("URL").assert(hasText("sldp://127.0.0.1/live/stream"))

        rule.onNodeWithContentDescription("Cancel").performClick()
        // Discard leaves the editor and stores nothing.
        rule.onNodeWithText("Discard").performClick()
        backAtList()
        assertEquals(0L, box.count())
    }

    @Test
    fun pastedSrtUriFillsItsOptions() {
        openNewStream()
        type(
            "URL",
            "srt://127.0.0.1:9000?mode=listener&pbkeylen=32&passphrase=0123456789ab" +
                "&latency=300&maxbw=1000&streamid=abc"
        )
        // The query is taken off the URL field and spread into the option fields, such as Listener
        // mode and key length 32.
        field("URL").assert(hasText("srt://127.0.0.1:9000"))
        rule.onNode(hasText("Listener")).assertExists()
        rule.onNode(hasText("32")).assertExists()
        save()
        rule.waitUntil(5_000) { box.count() == 1L }
        with(box.all.single()) {
            assertEquals("srt://127.0.0.1:9000", uri)
            // Mode 1 is stored for the listener mode shown above.
            assertEquals(1, srt_mode)
            assertEquals(32, pbkeylen)
            assertEquals("0123456789ab", passphrase)
            assertEquals(300, latency)
            assertEquals(1000, maxbw)
            assertEquals("abc", streamid)
        }
    }

    @Test
    fun tvLayoutDeletesTheEditedStream() {
        // Switches the UI mode type to television through Robolectric's shadow; the editor is then
        // expected to offer Delete.
        shadowOf(rule.activity.getSystemService(UiModeManager::class.java))
            .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        // Key length 24 is stored so the editor can be checked for showing it.
        box.put(Stream(name = "tv", uri = "srt://127.0.0.1:9000", pbkeylen = 24, latency = 2000))
        rule.waitUntil(5_000) { count(hasText("tv")) == 1 }
        rule.onNodeWithContentDescription("Stream menu").performClick()
        rule.onNodeWithText("Edit").performClick()
        rule.waitUntil(5_000) { count(hasContentDescription("Delete")) == 1 }
        // The stored key length is shown.
        rule.onNodeWithText("24").assertExists()
        rule.onNodeWithContentDescription("Delete").performClick()
        // Deleting removes the row and returns to the list.
        rule.waitUntil(5_000) { box.count() == 0L }
        backAtList()
    }
}
