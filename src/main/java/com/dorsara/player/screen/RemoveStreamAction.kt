/*
 * Confirms a delete: hides the dialog, then sends the view model a Remove command carrying the id
 * of the stream selected when the click happens.
 */
package com.dorsara.player.screen

import androidx.compose.runtime.MutableState
import com.dorsara.player.entity.Stream
import com.dorsara.player.model.StreamListContract
import com.dorsara.player.model.StreamListViewModel

internal class RemoveStreamAction(
    private val viewModel: StreamListViewModel,
    private val showDeleteDialogState: MutableState<Boolean>,
    private val selectedState: MutableState<Stream>,
) : () -> Unit {
    override fun invoke() {
        showDeleteDialogState.value = false
        viewModel.accept(StreamListContract.Command.Remove(selectedState.value.id))
    }
}
