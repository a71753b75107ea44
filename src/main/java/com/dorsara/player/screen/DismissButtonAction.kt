/*
 * Click callback for DismissButton that sends the Dismiss command to the view model, with the same
 * body as DismissAction.
 */
package com.dorsara.player.screen

import com.dorsara.player.model.StreamEditorContract
import com.dorsara.player.model.StreamEditorViewModel

internal class DismissButtonAction(
    private val viewModel: StreamEditorViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.accept(StreamEditorContract.Command.Dismiss)
    }
}
