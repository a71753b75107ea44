/*
 * Callback that sets the editor's column count from a zero-based index and then recomputes the
 * selection cap.
 */
package com.dorsara.player.screen

import androidx.compose.runtime.MutableIntState
import com.dorsara.player.model.VideoWallEditorViewModel

internal class ColumnCountChange(
    private val viewModel: VideoWallEditorViewModel,
    private val maxItems: MutableIntState
) : Function1<Int, Unit> {
    override fun invoke(index: Int) {
        // The index is zero-based, so index 2 gives 3 columns, and with 2 rows the cap becomes 6.
        viewModel.columnCount = index + 1
        maxItems.intValue = viewModel.rowCount * viewModel.columnCount
    }
}
