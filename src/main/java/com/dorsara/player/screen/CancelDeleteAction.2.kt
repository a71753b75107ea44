package com.dorsara.player.screen

import androidx.compose.runtime.MutableState

class CancelDeleteAction(
    private val showDeleteDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Same effect as dismissing: hides the dialog and leaves the selection unchanged.
        showDeleteDialog.value = false
    }
}
