/*
 * Hides the delete dialog by setting its flag to false, as CancelDeleteAction does.
 */
package com.dorsara.player.screen

import androidx.compose.runtime.MutableState

internal class DismissDeleteDialogAction(
    private val showDeleteDialogState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showDeleteDialogState.value = false
    }
}
