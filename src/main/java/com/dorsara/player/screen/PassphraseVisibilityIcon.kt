/*
 * Shows the supplied vector image with the supplied accessibility description; it adds no click
 * handling or state of its own.
 */
package com.dorsara.player.screen

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

@Composable
internal fun PassphraseVisibilityIcon(
    image: ImageVector,
    description: String
) {
    Icon(imageVector = image, contentDescription = description)
}
