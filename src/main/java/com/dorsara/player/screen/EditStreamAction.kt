/*
 * Flips the bottom sheet flag, then opens the editor with the id the selected stream holds when
 * clicked, not when built.
 */
package com.dorsara.player.screen

import androidx.compose.runtime.MutableState
import com.dorsara.player.entity.Stream

internal class EditStreamAction(
    private val openBottomSheetState: MutableState<Boolean>,
    private val selectedState: MutableState<Stream>,
    private val navigateToEditor: (Long) -> Unit,
) : () -> Unit {
    override fun invoke() {
        openBottomSheetState.value = !openBottomSheetState.value
        navigateToEditor(selectedState.value.id)
    }
}
