/*
 * Flips the bottom sheet flag, then hands the stream selected at click time, with both navigation
 * callbacks, to the shared play function.
 */
package com.dorsara.player.screen

import androidx.compose.runtime.MutableState
import com.dorsara.player.entity.Stream

internal class PlayStreamAction(
    private val openBottomSheetState: MutableState<Boolean>,
    private val selectedState: MutableState<Stream>,
    private val navigateToLocalPlayer: (Long) -> Unit,
    private val navigateToExo: (String, Int, Int, String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        openBottomSheetState.value = !openBottomSheetState.value
        play(selectedState.value, navigateToLocalPlayer, navigateToExo)
    }
}
