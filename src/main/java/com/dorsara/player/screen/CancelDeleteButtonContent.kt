/*
 * Draws the delete dialog's cancel text button; clicking it clears the shared dialog flag through
 * CancelDeleteAction.
 */
package com.dorsara.player.screen

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.dorsara.player.R

internal class CancelDeleteButtonContent(
    private val showDeleteDialogState: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(
            onClick = remember { CancelDeleteAction(showDeleteDialogState) },
            content = { Text(text = stringResource(R.string.cancel)) },
        )
    }
}
