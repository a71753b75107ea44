/*
 * Callback that flips the shared passphrase visibility flag; composables reading this state
 * recompose after each flip.
 */
package com.dorsara.player.screen

import androidx.compose.runtime.MutableState

internal class WizardTogglePassphraseVisibility(
    private val passphraseVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        passphraseVisible.value = !passphraseVisible.value
    }
}
