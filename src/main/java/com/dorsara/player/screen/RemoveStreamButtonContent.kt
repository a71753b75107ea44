/*
 * Draws the delete dialog's confirm button, whose click runs RemoveStreamAction to hide the dialog
 * and remove the selected stream.
 */
package com.dorsara.player.screen

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.dorsara.player.R
import com.dorsara.player.entity.Stream
import com.dorsara.player.model.StreamListViewModel

internal class RemoveStreamButtonContent(
    private val viewModel: StreamListViewModel,
    private val showDeleteDialogState: MutableState<Boolean>,
    private val selectedState: MutableState<Stream>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(
            onClick = RemoveStreamAction(viewModel, showDeleteDialogState, selectedState),
            content = { Text(text = stringResource(R.string.delete)) },
        )
    }
}
