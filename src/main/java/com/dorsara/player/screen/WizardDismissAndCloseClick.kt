/*
 * Click callback that first sends Dismiss to the view model and then runs closeSelf with its
 * keyboard controller and back-stack callback.
 */
package com.dorsara.player.screen

import androidx.compose.ui.platform.SoftwareKeyboardController

import com.dorsara.player.model.StreamEditorContract
import com.dorsara.player.model.StreamEditorViewModel

internal class WizardDismissAndCloseClick(
    private val viewModel: StreamEditorViewModel,
    private val keyboardController: SoftwareKeyboardController?,
    private val popBackStack: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        viewModel.accept(StreamEditorContract.Command.Dismiss)
        // Placed second, so the view model has already received Dismiss before closeSelf runs.
        closeSelf(keyboardController, popBackStack)
    }
}
