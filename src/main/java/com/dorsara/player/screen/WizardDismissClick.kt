/*
 * Click callback that sends the Dismiss command to the view model, the same action as
 * WizardCancelClick.
 */
package com.dorsara.player.screen

import com.dorsara.player.model.StreamEditorContract
import com.dorsara.player.model.StreamEditorViewModel

internal class WizardDismissClick(
    private val viewModel: StreamEditorViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.accept(StreamEditorContract.Command.Dismiss)
}
