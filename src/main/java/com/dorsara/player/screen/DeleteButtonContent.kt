/*
 * Renders a text button labeled with the delete string. Its click runs a ConfirmDeleteAction built
 * from the view model and the two shared states this class holds.
 */
package com.dorsara.player.screen

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dorsara.player.R
import com.dorsara.player.entity.StreamGroup
import com.dorsara.player.model.VideoWallListViewModel

class DeleteButtonContent(
    private val viewModel: VideoWallListViewModel,
    private val showDeleteDialog: MutableState<Boolean>,
    private val selected: MutableState<StreamGroup>
) {
    @Composable
    operator fun invoke() {
        // Not remembered, so a new handler is built on each recomposition; it keeps the state
        // objects rather than their values, so each instance acts the same.
        val onDelete = ConfirmDeleteAction(viewModel, showDeleteDialog, selected)
        TextButton(
            onClick = onDelete,
            content = {
                Text(text = androidx.compose.ui.res.stringResource(R.string.delete))
            }
        )
    }
}
