/*
 * Draws a text button labelled with the cancel string whose click sends the view model a Dismiss
 * command through WizardCancelClick.
 */
package com.dorsara.player.screen

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.dorsara.player.R
import com.dorsara.player.model.StreamEditorViewModel

internal class WizardCancelButton(
    private val viewModel: StreamEditorViewModel,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A new WizardCancelClick is built on each recomposition; it holds only the view model, so
        // any instance acts the same.
        TextButton(
            onClick = WizardCancelClick(viewModel),
            content = { Text(text = stringResource(R.string.stream_wizard_cancel)) }
        )
    }
}
