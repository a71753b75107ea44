/*
 * Draws a three-entry Material 3 navigation bar whose highlighted entry comes from `selected` and
 * whose clicks call the matching navigation callback. The bar keeps no state of its own, so the
 * highlight moves only when the caller passes a new `selected` value.
 */
package com.dorsara.player.screen

import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import com.dorsara.player.R

@Composable
fun BottomBar(
    navigateToStreamList: () -> Unit,
    navigateToSettings: () -> Unit,
    navigateToVideoWall: () -> Unit,
    selected: BottomBarItem,
) {
    NavigationBar {
        // Entries appear in the order list, video wall, settings, which differs from the parameter
        // order. Each entry's highlight is a type check, so a value of any other type highlights
        // no entry.
        NavigationBarItem(
            icon = { Icon(ImageVector.vectorResource(R.drawable.ic_list), null) },
            label = { Text(stringResource(R.string.list)) },
            selected = selected is BottomBarItem.StreamList,
            onClick = { navigateToStreamList() },
        )
        NavigationBarItem(
            icon = { Icon(ImageVector.vectorResource(R.drawable.ic_grid), null) },
            label = { Text(stringResource(R.string.video_wall)) },
            selected = selected is BottomBarItem.VideoWall,
            onClick = { navigateToVideoWall() },
        )
        NavigationBarItem(
            icon = { Icon(ImageVector.vectorResource(R.drawable.ic_settings), null) },
            label = { Text(stringResource(R.string.settings)) },
            selected = selected is BottomBarItem.Settings,
            onClick = { navigateToSettings() },
        )
    }
}
