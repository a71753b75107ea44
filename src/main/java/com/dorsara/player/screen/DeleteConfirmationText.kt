package com.dorsara.player.screen

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.dorsara.player.R
import com.dorsara.player.entity.Stream

internal class DeleteConfirmationText(
    private val selectedState: MutableState<Stream>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A null stream name is shown as an empty string in the message.
        Text(
            text = stringResource(R.string.delete_cnf, selectedState.value.name ?: "")
        )
    }
}
