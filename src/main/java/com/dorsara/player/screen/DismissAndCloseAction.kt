/*
 * Callback that sends the Dismiss command to the view model and then runs closeSelf with the
 * keyboard controller and back-stack lambda it holds.
 */
package com.dorsara.player.screen

import androidx.compose.ui.platform.SoftwareKeyboardController
import com.dorsara.player.model.StreamEditorContract
import com.dorsara.player.model.StreamEditorViewModel

internal class DismissAndCloseAction(
    private val viewModel: StreamEditorViewModel,
    private val keyboardController: SoftwareKeyboardController,
    private val popBackStack: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        viewModel.accept(StreamEditorContract.Command.Dismiss)
        // Runs only after Dismiss has been accepted; swapping the two calls would reach closeSelf
        // before the view model sees the command.
        closeSelf(keyboardController, popBackStack)
    }
}
