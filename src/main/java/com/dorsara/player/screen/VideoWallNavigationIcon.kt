/*
 * Composable holder for a back icon button, where a click runs the given pop-back callback and the
 * supplied icon is drawn as its content.
 */
package com.dorsara.player.screen

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class VideoWallNavigationIcon(
    private val popBackStack: () -> Unit,
    private val icon: @Composable () -> Unit
) {
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = { popBackStack() },
            content = icon
        )
    }
}
