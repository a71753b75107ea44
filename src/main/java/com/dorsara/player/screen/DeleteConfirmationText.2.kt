package com.dorsara.player.screen

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dorsara.player.R
import com.dorsara.player.entity.StreamGroup

class DeleteConfirmationText(
    private val selected: MutableState<StreamGroup>
) {
    @Composable
    operator fun invoke() {
        // A null group name becomes an empty string in the confirmation message.
        Text(text = androidx.compose.ui.res.stringResource(R.string.delete_cnf, (selected.value.name ?: "")))
    }
}
