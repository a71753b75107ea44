/*
 * Draws a text button labelled with the close string whose click both dismisses through the view
 * model and then runs closeSelf, using the keyboard controller and back-stack callback this button
 * is given.
 */
package com.dorsara.player.screen

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.stringResource

import com.dorsara.player.R
import com.dorsara.player.model.StreamEditorViewModel

internal class WizardDismissAndCloseButton(
    private val viewModel: StreamEditorViewModel,
    private val keyboardController: SoftwareKeyboardController?,
    private val popBackStack: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The keyboard controller may be null; it is handed to the click handler as is, along with
        // the back-stack callback.
        TextButton(
            onClick = WizardDismissAndCloseClick(viewModel, keyboardController, popBackStack),
            content = { Text(text = stringResource(R.string.stream_wizard_close)) }
        )
    }
}
