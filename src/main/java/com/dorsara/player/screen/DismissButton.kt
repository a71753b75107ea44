/*
 * Renders a Cancel text button that sends Dismiss through DismissButtonAction and, unlike
 * DismissAndCloseButton, does not call closeSelf.
 */
package com.dorsara.player.screen

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.dorsara.player.model.StreamEditorViewModel

@Composable
internal fun DismissButton(viewModel: StreamEditorViewModel) {
    TextButton(onClick = DismissButtonAction(viewModel)) {
        Text("Cancel")
    }
}
