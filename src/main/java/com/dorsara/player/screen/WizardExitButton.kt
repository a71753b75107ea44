/*
 * Draws an icon button showing the exit icon; its click sends the Exit command to the view model
 * through WizardExitClick.
 */
package com.dorsara.player.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.dorsara.player.R
import com.dorsara.player.model.StreamEditorViewModel

internal class WizardExitButton(
    private val viewModel: StreamEditorViewModel,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IconButton(
            onClick = WizardExitClick(viewModel),
            content = {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ExitToApp,
                    contentDescription = stringResource(R.string.stream_wizard_action_exit),
                )
            }
        )
    }
}
