/*
 * Robolectric tests of the settings screen, reached by launching MainActivity and tapping the
 * settings tab. One test switches the toggle on and sets the retry slider, then launches a second
 * activity and expects both values back. The other expects a billing error under Robolectric and
 * no subscription in memory or in ObjectBox.
 */
package com.dorsara.player.screen

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dorsara.player.MainActivity
import com.dorsara.player.ObjectBox
import com.dorsara.player.R
import com.dorsara.player.billing.Subscription
import com.dorsara.player.billing.isSubscribed
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Matches any node with the SetProgress action; the tests assume the slider is the only one.
     */
    private val slider = SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)

    @After
    fun closeStore() = ObjectBox.boxStore.close()

    /**
     * Returns the scenario so callers close it with use.
     */
    private fun openSettings(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also {
            rule.onNodeWithText(context.getString(R.string.settings)).performClick()
        }

    private fun waitForText(text: String) = rule.waitUntil(5_000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun preferencesStoredAndShownAfterRestart() {
        openSettings().use {
            // The retry text formatted with 3 is the value shown before any change.
            waitForText(context.getString(R.string.pref_retry, 3))
            // The screen is assumed to hold a single toggleable node, and it must start off.
            rule.onNode(isToggleable()).assertIsOff().performClick()
            // SetProgress calls the action's lambda with the new value; 0 must switch the text to
            // the disabled wording.
            rule.onNode(slider).performSemanticsAction(SemanticsActions.SetProgress) { it(0f) }
            waitForText(context.getString(R.string.pref_retry_disabled))
            rule.onNode(slider).performSemanticsAction(SemanticsActions.SetProgress) { it(20f) }
            waitForText(context.getString(R.string.pref_retry, 20))
            // Waits for the toggle to read on so the change has landed before the activity is
            // closed.
            rule.waitUntil(5_000) { rule.onAllNodes(isToggleable() and isOn()).fetchSemanticsNodes().isNotEmpty() }
        }
        // A fresh activity, so the values can only come from storage.
        openSettings().use {
            waitForText(context.getString(R.string.pref_retry, 20))
            rule.waitUntil(5_000) { rule.onAllNodes(isToggleable() and isOn()).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun withoutStoreBillingErrorShownAndAppStaysUnpaid() {
        openSettings().use {
            waitForText("Billing error")
            // Neither isSubscribed nor any stored Subscription row may show a purchase.
            assertFalse(isSubscribed())
            assertEquals(0, ObjectBox.boxStore.boxFor(Subscription::class.java).count())
        }
    }
}
