/*
 * Forwards the selected Int mode value straight to the view model's onSrtModeChange.
 */
package com.dorsara.player.screen

import com.dorsara.player.model.StreamEditorViewModel

internal class OnSrtModeChange(
    private val viewModel: StreamEditorViewModel
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        viewModel.onSrtModeChange(value)
    }
}
