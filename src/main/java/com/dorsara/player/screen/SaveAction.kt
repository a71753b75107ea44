/*
 * Callback that sends the Save command to the stream editor view model each time it is invoked.
 */
package com.dorsara.player.screen

import com.dorsara.player.model.StreamEditorContract
import com.dorsara.player.model.StreamEditorViewModel

internal class SaveAction(
    private val viewModel: StreamEditorViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.accept(StreamEditorContract.Command.Save)
    }
}
