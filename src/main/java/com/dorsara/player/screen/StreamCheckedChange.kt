/*
 * Checkbox handler that keeps one stream's id in the editor's selected set in step with its
 * checked state, limiting selections to the shared cap.
 */
package com.dorsara.player.screen

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dorsara.player.entity.Stream
import com.dorsara.player.model.VideoWallEditorViewModel

internal class StreamCheckedChange(
    private val viewModel: VideoWallEditorViewModel,
    private val stream: Stream,
    private val checkedState: MutableState<Boolean>,
    private val maxItems: MutableIntState
) : Function1<Boolean, Unit> {
    override fun invoke(checked: Boolean) {
        // Unchecking always removes the id and returns early, skipping the cap check.
        if (!checked) {
            viewModel.selectedStreams.remove(stream.id)
            checkedState.value = false
            return
        }
        // At the cap the check is ignored and checkedState is left unchanged; with a cap of 4 and
        // 4 selected, a fifth is refused.
        if (viewModel.selectedStreams.size < maxItems.intValue) {
            viewModel.selectedStreams.add(stream.id)
            checkedState.value = true
        }
    }
}
