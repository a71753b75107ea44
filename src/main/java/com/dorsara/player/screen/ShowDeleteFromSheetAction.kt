/*
 * Click handler that flips the bottom-sheet flag, then sets the delete-dialog flag to true
 * whatever its prior value.
 */
package com.dorsara.player.screen

import androidx.compose.runtime.MutableState

class ShowDeleteFromSheetAction(
    private val openBottomSheet: MutableState<Boolean>,
    private val showDeleteDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        openBottomSheet.value = !openBottomSheet.value
        showDeleteDialog.value = true
    }
}
