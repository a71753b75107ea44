/*
 * Renders a text button labeled with the cancel string. Its click handler is built from the
 * dialog-visibility state passed in at construction.
 */
package com.dorsara.player.screen

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dorsara.player.R

class CancelButtonContent(
    private val showDeleteDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // remember keeps the same handler instance across recompositions of this call site.
        val onCancel = remember { CancelDeleteAction(showDeleteDialog) }
        TextButton(
            onClick = onCancel,
            content = {
                Text(text = androidx.compose.ui.res.stringResource(R.string.cancel))
            }
        )
    }
}
