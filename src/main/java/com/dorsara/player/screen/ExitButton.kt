/*
 * Renders a back-arrow icon button whose click sends the Exit command to the view model through
 * ExitAction.
 */
package com.dorsara.player.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import com.dorsara.player.model.StreamEditorViewModel

@Composable
internal fun ExitButton(viewModel: StreamEditorViewModel) {
    IconButton(onClick = ExitAction(viewModel)) {
        // The auto-mirrored arrow flips in right-to-left layouts; "Back" is the content
        // description read by accessibility services.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
    }
}
