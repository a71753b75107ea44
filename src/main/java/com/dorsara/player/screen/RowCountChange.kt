/*
 * Callback that sets the editor's row count to index plus one, then resets the shared cap to rows
 * times columns.
 */
package com.dorsara.player.screen

import androidx.compose.runtime.MutableIntState
import com.dorsara.player.model.VideoWallEditorViewModel

internal class RowCountChange(
    private val viewModel: VideoWallEditorViewModel,
    private val maxItems: MutableIntState
) : Function1<Int, Unit> {
    override fun invoke(index: Int) {
        viewModel.rowCount = index + 1
        maxItems.intValue = viewModel.rowCount * viewModel.columnCount
    }
}
