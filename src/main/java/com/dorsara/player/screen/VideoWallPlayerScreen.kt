/*
 * Builds a full-screen video wall from one stored stream group. It loads the group by id, splits
 * its comma-separated stream id list, resolves each id to a stored stream's uri, and places one
 * video-only player per uri into a grid sized by the group's rows and cols. System UI stays hidden
 * and the screen stays on while it is shown. The preview stores a sample stream before rendering
 * group 1.
 */
package com.dorsara.player.screen

import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import com.touchlane.gridpad.GridPad
import com.touchlane.gridpad.GridPadCells
import com.dorsara.libsldp.SldpPlayer
import com.dorsara.player.ObjectBox
import com.dorsara.player.common.HideSystemUi
import com.dorsara.player.common.KeepScreenOn
import com.dorsara.player.common.safeLong
import com.dorsara.player.entity.Stream
import com.dorsara.player.entity.StreamGroup
import com.dorsara.player.player.LarixPlayer
import com.dorsara.player.theme.AppTheme
import timber.log.Timber

@Preview
@Composable
private fun DefaultPreview() {
    AppTheme {
        // An id of 0 makes the ObjectBox box assign a new id on put.
        ObjectBox.boxStore.boxFor(Stream::class.java).put(
            Stream(
                name = "Big Buck Bunny",
                uri = "http://stream.example/live/playlist.m3u8",
                id = 0
            )
        )

        VideoWallPlayerScreen(1)
    }
}

@Composable
fun VideoWallPlayerScreen(streamGroupId: Long) {
    val groupBox = ObjectBox.boxStore.boxFor(StreamGroup::class.java)
    val streamBox = ObjectBox.boxStore.boxFor(Stream::class.java)
    // A group that is not stored leaves the screen empty.
    val streamGroup = groupBox.get(streamGroupId) ?: return

    Timber.d("Wall id -> ${streamGroup.id}")
    // For example, "3,7,9" gives three ids, and a null streamIds gives an empty list and so an
    // empty grid.
    val ids = streamGroup.streamIds?.split(",")?.toList().orEmpty()
    Timber.d("Wall size -> ${ids.size}")
    Timber.d("ids -> ${streamGroup.streamIds}")

    val urls = mutableListOf<String>()
    ids.forEach { stringId ->
        streamBox.get(stringId.safeLong())?.let {
            Timber.d("Uri -> ${it.uri!!}")
            urls.add(it.uri!!)
        }
    }


    HideSystemUi()
    KeepScreenOn()

    GridPad(
        cells = GridPadCells(streamGroup.rows, streamGroup.cols),
        modifier = Modifier.background(Color.Black)
    ) {
        // Items fill the grid cells in urls order.
        urls.forEachIndexed { index, url ->
            item {
                LarixPlayer(uri = urls[index], mode = SldpPlayer.Mode.VIDEO_ONLY)
            }
        }
    }
}
