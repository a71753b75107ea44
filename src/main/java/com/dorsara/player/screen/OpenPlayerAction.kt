/*
 * Click handler that flips the bottom-sheet flag, then navigates to the player with the id of the
 * group selected when clicked.
 */
package com.dorsara.player.screen

import androidx.compose.runtime.MutableState
import com.dorsara.player.entity.StreamGroup

class OpenPlayerAction(
    private val navigateToPlayer: (Long) -> Unit,
    private val openBottomSheet: MutableState<Boolean>,
    private val selected: MutableState<StreamGroup>
) : () -> Unit {
    override fun invoke() {
        // This is a toggle rather than a reset, so a false flag becomes true.
        openBottomSheet.value = !openBottomSheet.value
        navigateToPlayer(selected.value.id)
    }
}
