/*
 * Moves from the bottom sheet to the delete dialog: the sheet flag is flipped and the dialog flag
 * is forced true.
 */
package com.dorsara.player.screen

import androidx.compose.runtime.MutableState

internal class DeleteStreamRequestAction(
    private val openBottomSheetState: MutableState<Boolean>,
    private val showDeleteDialogState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        openBottomSheetState.value = !openBottomSheetState.value
        showDeleteDialogState.value = true
    }
}
