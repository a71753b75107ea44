/*
 * Composable text button that sends the Save command to the editor view model when clicked,
 * showing the given label.
 */
package com.dorsara.player.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.dorsara.player.model.VideoWallEditorContract
import com.dorsara.player.model.VideoWallEditorViewModel

internal class VideoWallSaveButton(
    private val viewModel: VideoWallEditorViewModel,
    private val label: @Composable RowScope.() -> Unit
) {
    @Composable
    operator fun invoke() {
        // Stays disabled until the view model reports it is initialized, so Save cannot be sent
        // before then.
        TextButton(
            onClick = { viewModel.accept(VideoWallEditorContract.Command.Save) },
            enabled = viewModel.isInitialized,
            content = label
        )
    }
}
