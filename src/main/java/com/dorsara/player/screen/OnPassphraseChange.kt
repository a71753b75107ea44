/*
 * Forwards each text-field string, unchanged, to the view model's onPassphraseChange.
 */
package com.dorsara.player.screen

import com.dorsara.player.model.StreamEditorViewModel

internal class OnPassphraseChange(
    private val viewModel: StreamEditorViewModel
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.onPassphraseChange(value)
    }
}
