package com.dorsara.player.screen

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.dorsara.player.R
import com.dorsara.player.entity.Stream
import com.dorsara.player.entity.StreamGroup

/**
 * The delete dialog's message for the selected stream or video wall.
 */
internal class DeleteConfirmationText(
    private val selectedState: MutableState<out Any>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A null stream or group name is shown as an empty string in the message.
        val name = when (val selected = selectedState.value) {
            is Stream -> selected.name
            is StreamGroup -> selected.name
            else -> null
        }
        Text(
            text = stringResource(R.string.delete_cnf, name ?: "")
        )
    }
}
