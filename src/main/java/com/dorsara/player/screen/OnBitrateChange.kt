/*
 * Forwards each text-field string, unparsed and unchecked, to the view model's onBitrateChange.
 */
package com.dorsara.player.screen

import com.dorsara.player.model.StreamEditorViewModel

internal class OnBitrateChange(
    private val viewModel: StreamEditorViewModel
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.onBitrateChange(value)
    }
}
