/*
 * Click callback that sends the Exit command, not Dismiss, to the view model.
 */
package com.dorsara.player.screen

import com.dorsara.player.model.StreamEditorContract
import com.dorsara.player.model.StreamEditorViewModel

internal class WizardExitClick(
    private val viewModel: StreamEditorViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.accept(StreamEditorContract.Command.Exit)
}
