/*
 * Forwards each selected SRT mode integer, unchanged, to the view model's mode handler.
 */
package com.dorsara.player.screen

import com.dorsara.player.model.StreamEditorViewModel

internal class WizardSrtModeChange(
    private val viewModel: StreamEditorViewModel,
) : (Int) -> Unit {
    override fun invoke(mode: Int) = viewModel.onSrtModeChange(mode)
}
