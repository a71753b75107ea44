/*
 * Flips the shared MutableState flag on each call, so every composable reading it recomposes with
 * the new visibility value.
 */
package com.dorsara.player.screen

import androidx.compose.runtime.MutableState

internal class TogglePassphraseVisibility(
    private val passphraseVisible: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        passphraseVisible.value = passphraseVisible.value.not()
    }
}
