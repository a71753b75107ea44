/*
 * Forwards each edited passphrase text, unchanged, to the view model's passphrase handler.
 */
package com.dorsara.player.screen

import com.dorsara.player.model.StreamEditorViewModel

internal class WizardPassphraseChange(
    private val viewModel: StreamEditorViewModel,
) : (String) -> Unit {
    override fun invoke(field: String) = viewModel.onPassphraseChange(field)
}
