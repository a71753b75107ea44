/*
 * Robolectric tests of the video wall tab, which they expect to be locked until a purchased
 * Subscription row is in ObjectBox. They launch MainActivity, put StreamGroup and Stream rows
 * straight into the store, and drive the wall list, its delete dialog, the wall editor and the
 * player grid through compose semantics. The stored-wall editor test builds
 * VideoWallEditorViewModel itself from a saved id. subscribe must run before the tab is opened for
 * walls to show.
 */
package com.dorsara.player.screen

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.activity.compose.setContent
import androidx.core.view.children
import androidx.lifecycle.SavedStateHandle
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.android.billingclient.api.Purchase
import com.dorsara.player.MainActivity
import com.dorsara.player.ObjectBox
import com.dorsara.player.R
import com.dorsara.player.billing.Subscription
import com.dorsara.player.billing.getProductId
import com.dorsara.player.datastore.DataStoreRepositoryImpl
import com.dorsara.player.datastore.getDataStore
import com.dorsara.player.entity.Stream
import com.dorsara.player.entity.StreamGroup
import com.dorsara.player.model.VideoWallEditorViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VideoWallTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val walls get() = ObjectBox.boxStore.boxFor(StreamGroup::class.java)
    /**
     * Matches nodes with the button role: a wall row's menu button, or the tab's other button
     * outside any row.
     */
    private val button = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)

    @After
    fun closeStore() = ObjectBox.boxStore.close()

    private fun subscribe() {
        // A purchased row for the app's product id, which these tests treat as an active
        // subscription.
        ObjectBox.boxStore.boxFor(Subscription::class.java)
            .put(Subscription(productId = getProductId(), purchaseState = Purchase.PurchaseState.PURCHASED))
    }

    private fun openWalls() = rule.onNodeWithText(context.getString(R.string.video_wall)).performClick()

    /**
     * With present false it waits for the text to vanish.
     */
    private fun waitForText(text: String, present: Boolean = true) = rule.waitUntil(5_000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == present
    }

    @Test
    fun wallTabLockedWithoutSubscriptionOpenWithIt() {
        ActivityScenario.launch(MainActivity::class.java).use {
            walls.put(StreamGroup(name = "Lobby"))
            openWalls()
            waitForText(context.getString(R.string.not_subscribed))
            rule.onAllNodesWithText("Lobby").assertCountEquals(0)
            // The locked tab shows no buttons at all.
            rule.onAllNodes(button).assertCountEquals(0)

            subscribe()
            // Leaving and reopening the tab makes it read the subscription stored after it was
            // shown.
            rule.onNodeWithText(context.getString(R.string.list)).performClick()
            openWalls()
            waitForText("Lobby")
            rule.onAllNodesWithText(context.getString(R.string.not_subscribed)).assertCountEquals(0)
        }
    }

    @Test
    fun wallDeletedOnlyAfterConfirmation() {
        ActivityScenario.launch(MainActivity::class.java).use {
            subscribe()
            val id = walls.put(StreamGroup(name = "Lobby"))
            openWalls()
            waitForText("Lobby")
            val delete = context.getString(R.string.delete)
            // Only the button inside Lobby's row is the menu.
            val menu = button and hasAnyAncestor(hasText("Lobby"))

            rule.onNode(menu).performClick()
            rule.onNodeWithText(delete).performClick()
            rule.onNodeWithText(context.getString(android.R.string.cancel)).performClick()
            rule.waitForIdle()
            // Cancel must leave the wall stored under its name.
            assertEquals("Lobby", walls.get(id).name)

            rule.onNode(menu).performClick()
            rule.onNodeWithText(delete).performClick()
            // The delete text can be on more than one node; restricting to a clickable one picks
            // the dialog's confirm button.
            rule.onNode(hasText(delete) and hasClickAction()).performClick()
            rule.waitUntil(5_000) { walls.count() == 0L }
            waitForText("Lobby", present = false)
        }
    }

    @Test
    fun editorSavesNamedWallWithCheckedStreamsInOrderUpToRowsTimesCols() {
        ActivityScenario.launch(MainActivity::class.java).use {
            subscribe()
            walls.put(StreamGroup(name = "Lobby"))
            val streams = ObjectBox.boxStore.boxFor(Stream::class.java)
            val ids = listOf("A", "B", "C", "D", "E")
                .associateWith { streams.put(Stream(name = it, uri = "rtmp://127.0.0.1/live/$it")) }
            openWalls()
            waitForText("Lobby")
            // The button outside Lobby's row opens the editor for a new wall.
            rule.onNode(button and !hasAnyAncestor(hasText("Lobby"))).performClick()
            waitForText("A")
            val save = rule.onNode(hasText(context.getString(R.string.stream_wizard_save)) and isEnabled())
            rule.waitUntil(5_000) { save.isDisplayed() }

            // With no stream checked, saving stores nothing: the box still holds only Lobby and
            // the editor stays open.
            save.performClick()
            rule.waitForIdle()
            assertEquals(1, walls.count())

            // Three columns and one row allow at most 1 x 3 = 3 streams.
            rule.onNodeWithText(context.getString(R.string.columns)).performClick()
            rule.onNodeWithText("3").performClick()
            rule.onNodeWithText(context.getString(R.string.rows)).performClick()
            rule.onNodeWithText("1").performClick()
            val row = { name: String -> hasText(name) and isToggleable() }
            // Clicked in the order C, A, E, B; B would be the fourth and must stay unchecked.
            listOf("C", "A", "E", "B").forEach {
                rule.onNode(hasScrollAction()).performScrollToNode(row(it))
                rule.onNode(row(it)).performClick()
            }
            rule.onNode(row("B")).assertIsOff()
            save.performClick()
            waitForText("Video Wall #2")
            // The new wall gets the default name numbered 2, with Lobby already stored.
            val wall = walls.all.single { it.name == "Video Wall #2" }
            assertEquals(listOf(1, 3), listOf(wall.rows, wall.cols))
            // Ids are joined with commas in click order, not list order.
            assertEquals(listOf("C", "A", "E").map { ids[it] }.joinToString(","), wall.streamIds)
        }
    }

    @Test
    fun editorOfAStoredWallUpdatesItUpToItsOwnRowsTimesCols() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            subscribe()
            val streams = ObjectBox.boxStore.boxFor(Stream::class.java)
            val ids = (1..6).map { streams.put(Stream(name = "S$it", uri = "rtmp://127.0.0.1/live/s$it")) }
            // A 2 x 3 wall takes all six streams.
            val id = walls.put(StreamGroup(name = "Lobby", rows = 2, cols = 3))
            scenario.onActivity {
                // The SavedStateHandle's id makes the view model load the stored wall; setContent
                // replaces the activity's UI with the editor alone.
                val viewModel = VideoWallEditorViewModel(SavedStateHandle(mapOf("id" to id)), DataStoreRepositoryImpl(it.getDataStore()))
                it.setContent { VideoWallEditorScreen(viewModel) {} }
            }
            waitForText("S1")
            val row = { name: String -> hasText(name) and isToggleable() }
            (1..6).forEach {
                rule.onNode(hasScrollAction()).performScrollToNode(row("S$it"))
                rule.onNode(row("S$it")).performClick()
            }
            rule.onNode(hasText(context.getString(R.string.stream_wizard_save)) and isEnabled()).performClick()
            // Waits until the save has written the ids.
            rule.waitUntil(5_000) { walls.get(id).streamIds != null }
            assertEquals(1, walls.count())
            // The count stays 1, so the save updated the stored wall instead of adding one.
            assertEquals(ids.joinToString(","), walls.get(id).streamIds)
        }
    }

    /**
     * Collects this view and all its descendants with the given id, depth-first.
     */
    private fun View.withId(id: Int): List<View> =
        (if (this.id == id) listOf(this) else emptyList()) +
            ((this as? ViewGroup)?.children?.flatMap { it.withId(id) }?.toList() ?: emptyList())

    @Test
    fun playerGridHoldsOnePlayerPerExistingStream() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            subscribe()
            val streams = ObjectBox.boxStore.boxFor(Stream::class.java)
            val ids = (1..3).map { streams.put(Stream(name = "S$it", uri = "rtmp://127.0.0.1/live/s$it")) }
            // A 2 x 2 wall with four ids, of which 999 is expected to match no stored stream and
            // so get no cell.
            walls.put(StreamGroup(name = "Lobby", rows = 2, cols = 2, streamIds = "${ids[0]},${ids[1]},999,${ids[2]}"))
            openWalls()
            waitForText("Lobby")
            rule.onNodeWithText("Lobby").performClick()
            rule.waitForIdle()
            scenario.onActivity { activity ->
                val content = activity.findViewById<View>(android.R.id.content)!!
                // Each player view's parent is taken as its grid cell.
                val cells = content.withId(R.id.player_afl).map { it.parent as View }
                assertEquals(3, cells.size)
                val origins = cells.map { cell -> IntArray(2).also { cell.getLocationInWindow(it) }.toList() }
                // Three distinct origins mean no two cells sit at the same spot.
                assertEquals(3, origins.distinct().size)
                cells.forEach {
                    // Each cell is half the content's width and height within 1 px, so the grid
                    // keeps 2 x 2 even with one slot left empty.
                    assertEquals(content.width / 2.0, it.width.toDouble(), 1.0)
                    assertEquals(content.height / 2.0, it.height.toDouble(), 1.0)
                }
            }
        }
    }
}
