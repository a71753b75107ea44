/*
 * Renders a Cancel text button whose click runs DismissAndCloseAction with the view model,
 * keyboard controller and back-stack lambda passed in.
 */
package com.dorsara.player.screen

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.dorsara.player.model.StreamEditorViewModel

@Composable
internal fun DismissAndCloseButton(
    viewModel: StreamEditorViewModel,
    keyboardController: SoftwareKeyboardController,
    popBackStack: () -> Unit
) {
    // A fresh action object is built on each recomposition; it keeps only the three references
    // given here, so every instance behaves the same.
    TextButton(
        onClick = DismissAndCloseAction(viewModel, keyboardController, popBackStack)
    ) {
        Text("Cancel")
    }
}
