package com.dorsara.player

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import com.dorsara.player.entity.Stream
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @After
    fun closeStore() = ObjectBox.boxStore.close()

    @Test
    fun startShowsStoredStreamsByName() {
        val box = ObjectBox.boxStore.boxFor(Stream::class.java)
        box.put(Stream(name = "Zulu", uri = "rtmp://127.0.0.1/live/z"))
        box.put(Stream(name = "Alpha", uri = "http://127.0.0.1:8000/a.mp3"))

        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForIdle()
            rule.onNodeWithText("http://127.0.0.1:8000/a.mp3").assertExists()
            val alpha = rule.onNodeWithText("Alpha").fetchSemanticsNode().boundsInRoot.top
            val zulu = rule.onNodeWithText("Zulu").fetchSemanticsNode().boundsInRoot.top
            assertTrue(alpha < zulu)
        }
    }
}
