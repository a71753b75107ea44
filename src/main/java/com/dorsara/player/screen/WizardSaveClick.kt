/*
 * Click callback that sends the Save command to the view model and makes no checks of its own.
 */
package com.dorsara.player.screen

import com.dorsara.player.model.StreamEditorContract
import com.dorsara.player.model.StreamEditorViewModel

internal class WizardSaveClick(
    private val viewModel: StreamEditorViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.accept(StreamEditorContract.Command.Save)
}
