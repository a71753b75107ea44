/*
 * Supplies a top-bar action slot as a class: invoke draws an info icon button whose click runs the
 * showAbout callback through a ShowAboutAction.
 */
package com.dorsara.player.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class AboutIconButtonContent(
    private val showAbout: () -> Unit,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        IconButton(
            onClick = remember(showAbout) { ShowAboutAction(showAbout) },
            content = { Icon(imageVector = Icons.Filled.Info, contentDescription = null) },
        )
    }
}
