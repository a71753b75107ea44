/*
 * Lays out one bottom-sheet menu action as a full-width row, with its icon and label 16 dp apart
 * and centred vertically.
 */
package com.dorsara.player.common

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/**
 * One action of a bottom sheet menu: its icon and label, the whole row clickable.
 */
@Composable
fun MenuRow(
    label: String,
    imageVector: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
) {
    // clickable comes before padding, so taps and the ripple cover the padded area too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 24.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // contentDescription is read by accessibility services; the visible label is drawn beside
        // the icon.
        Icon(imageVector = imageVector, contentDescription = contentDescription)
        Text(text = label)
    }
}
