/*
 * Opens the about screen from the list's info icon and checks it end to end: the WebView gets the
 * raw about page as HTML, links go to the system as VIEW intents through the WebView client, a
 * link no app handles leaves the page in place, and the up button returns to the list. The WebView
 * is found by walking the activity's views, and clicks are simulated by calling the client's
 * shouldOverrideUrlLoading with a hand-built request.
 */
package com.dorsara.player.screen

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dorsara.player.MainActivity
import com.dorsara.player.ObjectBox
import com.dorsara.player.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutScreenTest {

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun closeStore() = ObjectBox.boxStore.close()

    /**
     * Depth-first search returning the first WebView found, or null.
     */
    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun infoIconOpensAboutPageAndBackReturnsToList() {
        val activity = compose.activity
        compose.onNodeWithContentDescription(activity.getString(R.string.content_description_about)).performClick()
        compose.onNodeWithText(activity.getString(R.string.title_about)).assertIsDisplayed()

        val webView = findWebView(activity.window.decorView)!!
        // Decoded with the platform default charset and compared with what the WebView was given.
        val page = activity.resources.openRawResource(R.raw.about).use { String(it.readBytes()) }
        val loaded = shadowOf(webView).lastLoadData
        assertEquals(page, loaded.data)
        assertEquals("text/html", loaded.mimeType)

        // a link is handed to the system, the page stays
        val link = Uri.parse("https://www.apache.org/licenses/LICENSE-2.0")
        // Builds a main-frame GET with a gesture and returns the client's answer; true means the
        // WebView itself does not load the URL.
        val click = { url: Uri ->
            shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, object : WebResourceRequest {
                override fun getUrl() = url
                override fun isForMainFrame() = true
                override fun isRedirect() = false
                override fun hasGesture() = true
                override fun getMethod() = "GET"
                override fun getRequestHeaders() = emptyMap<String, String>()
            })
        }
        assertTrue(click(link))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(link, started.data)
        // a link that no app opens leaves the page as it is
        shadowOf(activity.application).checkActivities(true)
        // Still true: the WebView does not navigate even though no app took the link.
        assertTrue(click(Uri.parse("nothing-opens-this:page")))
        compose.onNodeWithText(activity.getString(R.string.title_about)).assertIsDisplayed()

        // The New stream button being shown proves the up arrow led back to the list.
        compose.onNodeWithContentDescription("Navigate Up").performClick()
        compose.onNodeWithContentDescription(activity.getString(R.string.content_description_new_stream)).assertIsDisplayed()
    }
}
