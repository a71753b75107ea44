/*
 * Flips the bottom sheet flag, then copies the selected stream's URI to the clipboard as plain
 * text.
 */
package com.dorsara.player.screen

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.dorsara.player.entity.Stream

internal class CopyStreamUriAction(
    private val openBottomSheetState: MutableState<Boolean>,
    private val selectedState: MutableState<Stream>,
    private val clipboardManager: ClipboardManager,
) : () -> Unit {
    override fun invoke() {
        openBottomSheetState.value = !openBottomSheetState.value
        // A null URI copies nothing, yet the sheet flag has already flipped.
        selectedState.value.uri?.let { uri -> clipboardManager.setText(AnnotatedString(uri)) }
    }
}
