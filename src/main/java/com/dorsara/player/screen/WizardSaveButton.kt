/*
 * Draws the save text button for a row slot. It is enabled only while the current state reports
 * initialized, and its click sends Save to the view model.
 */
package com.dorsara.player.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource

import com.dorsara.player.R
import com.dorsara.player.model.StreamEditorContract
import com.dorsara.player.model.StreamEditorViewModel

/**
 * Takes the RowScope as its parameter, which Row-scoped slots accept. The scope itself is unused.
 */
internal class WizardSaveButton(
    private val state: State<StreamEditorContract.State>,
    private val viewModel: StreamEditorViewModel,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        TextButton(
            onClick = WizardSaveClick(viewModel),
            enabled = state.value.isInitialized,
            content = { Text(text = stringResource(R.string.stream_wizard_save)) }
        )
    }
}
