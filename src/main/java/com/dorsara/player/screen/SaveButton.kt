/*
 * Renders an OK text button, declared on RowScope so it can only be placed inside a Row, that
 * sends Save through SaveAction.
 */
package com.dorsara.player.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.dorsara.player.model.StreamEditorContract
import com.dorsara.player.model.StreamEditorViewModel

@Composable
internal fun RowScope.SaveButton(
    state: State<StreamEditorContract.State>,
    viewModel: StreamEditorViewModel
) {
    // The button stays disabled until the state reports isInitialized, and reading state.value
    // here makes it recompose when that flag flips.
    TextButton(
        onClick = SaveAction(viewModel),
        enabled = state.value.isInitialized
    ) {
        Text("OK")
    }
}
