/*
 * Closes the delete dialog by setting its shared visibility flag to false.
 */
package com.dorsara.player.screen

import androidx.compose.runtime.MutableState

internal class CancelDeleteAction(
    private val showDeleteDialogState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showDeleteDialogState.value = false
    }
}
