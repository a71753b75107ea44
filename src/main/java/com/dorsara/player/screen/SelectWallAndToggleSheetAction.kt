/*
 * Click handler that stores its group as the shared selection and then flips the bottom-sheet
 * flag, so later handlers reading selected act on this group.
 */
package com.dorsara.player.screen

import androidx.compose.runtime.MutableState
import com.dorsara.player.entity.StreamGroup

class SelectWallAndToggleSheetAction(
    private val wall: StreamGroup,
    private val selected: MutableState<StreamGroup>,
    private val openBottomSheet: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        selected.value = wall
        openBottomSheet.value = !openBottomSheet.value
    }
}
