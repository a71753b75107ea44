/*
 * Wraps an image vector and its description as reusable composable content that draws a single
 * Icon.
 */
package com.dorsara.player.screen

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

internal class WizardIconContent(
    private val image: ImageVector,
    private val description: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(imageVector = image, contentDescription = description)
    }
}
