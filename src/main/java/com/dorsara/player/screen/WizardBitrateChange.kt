/*
 * Forwards each edited bitrate text, unchanged, to the view model's bitrate handler as a callback.
 */
package com.dorsara.player.screen

import com.dorsara.player.model.StreamEditorViewModel

internal class WizardBitrateChange(
    private val viewModel: StreamEditorViewModel,
) : (String) -> Unit {
    override fun invoke(field: String) = viewModel.onBitrateChange(field)
}
