package com.dorsara.player.screen

import androidx.compose.runtime.MutableState

class DismissDeleteDialogAction(
    private val showDeleteDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Only hides the dialog; the selected group stays as it was.
        showDeleteDialog.value = false
    }
}
