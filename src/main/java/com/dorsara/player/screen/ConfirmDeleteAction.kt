/*
 * Click handler that hides the delete dialog and then asks the view model to remove the selected
 * group by its id.
 */
package com.dorsara.player.screen

import androidx.compose.runtime.MutableState
import com.dorsara.player.entity.StreamGroup
import com.dorsara.player.model.StreamListContract
import com.dorsara.player.model.VideoWallListViewModel

class ConfirmDeleteAction(
    private val viewModel: VideoWallListViewModel,
    private val showDeleteDialog: MutableState<Boolean>,
    private val selected: MutableState<StreamGroup>
) : () -> Unit {
    override fun invoke() {
        showDeleteDialog.value = false
        // selected is read when clicked, so the id is that of the latest selection.
        viewModel.accept(StreamListContract.Command.Remove(selected.value.id))
    }
}
