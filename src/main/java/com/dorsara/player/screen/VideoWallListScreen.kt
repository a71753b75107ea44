/*
 * Shows the video wall list from the view model and lets the user play or delete a wall, but only
 * while the view model reports a subscription. Without one, the screen shows only a message and
 * hides the add button. The menu button on a row stores that row's group in the shared `selected`
 * state and opens a bottom sheet. The sheet can start playback or open a confirmation dialog, and
 * confirming the dialog calls `deleteWall` with the same group. Navigation is left to the caller's
 * lambdas: the player and editor lambdas receive a wall id.
 */
package com.dorsara.player.screen

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.Composable
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.dorsara.player.R
import com.dorsara.player.common.MenuRow
import com.dorsara.player.datastore.DataStoreRepositoryImpl
import com.dorsara.player.datastore.getDataStore
import com.dorsara.player.entity.StreamGroup
import com.dorsara.player.model.VideoWallListContract
import com.dorsara.player.model.VideoWallListViewModel
import com.dorsara.player.theme.AppTheme

/**
 * Builds a real view model over `DataStoreRepositoryImpl`, using the data store from the current
 * context, with no-op navigation callbacks.
 */
@Preview(
    widthDp = 360,
    heightDp = 640,
)
@Composable
private fun DefaultPreview() {
    AppTheme {
        VideoWallListScreen(
            viewModel = VideoWallListViewModel(DataStoreRepositoryImpl(LocalContext.current.getDataStore())),
            navigateToEditor = {},
            navigateToPlayer = {},
            navigateToSettings = {},
            navigateToStreamList = {},
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VideoWallListScreen(
    viewModel: VideoWallListViewModel,
    navigateToEditor: (Long) -> Unit,
    navigateToPlayer: (Long) -> Unit,
    navigateToSettings: () -> Unit,
    navigateToStreamList: () -> Unit
) {
    // Starts as an empty list until the flow emits, and collects only while the lifecycle is at
    // least STARTED.
    val wallList by viewModel.wallList.collectAsStateWithLifecycle(initialValue = listOf())

    // Holds a default `StreamGroup` until a row's menu button replaces it, so the sheet and the
    // dialog act on the last group picked.
    var selected by remember { mutableStateOf(StreamGroup()) }
    var showDeleteDialog by remember { mutableStateOf(false) }
    var openBottomSheet by remember { mutableStateOf(false) }

    val sheetState = rememberModalBottomSheetState()
    val lazyListState = rememberLazyListState()

    // False until the state flow says otherwise, so the first frames show the not-subscribed
    // message and no add button.
    var isSubscribed by remember { mutableStateOf(false) }

    // Uses `createInitialState()` as the value shown before the state flow emits.
    val state = viewModel.state
        .collectAsStateWithLifecycle(initialValue = viewModel.createInitialState())
        .value

    // Copies the subscription flag into remembered local state during composition. A state of any
    // other type leaves `isSubscribed` at its previous value.
    when (state) {
        is VideoWallListContract.State.SubscriptionState -> {
            isSubscribed = state.isSubscribed
        }
    }

    // Dismissing or cancelling only hides the dialog. Confirming hides it first and then deletes
    // whichever group `selected` holds at that moment.
    AnimatedVisibility(visible = showDeleteDialog) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDeleteDialog = false
                        viewModel.deleteWall(selected)
                    }
                ) {
                    Text(text = stringResource(id = R.string.delete))
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog = false }) {
                    Text(text = stringResource(id = android.R.string.cancel))
                }
            },
            title = { Text(text = stringResource(id = R.string.delete)) },
            text = { Text(text = selected.name.orEmpty()) }
        )
    }

    // Actions for the wall picked from the list
    if (openBottomSheet) {
        // The sheet exists in composition only while `openBottomSheet` is true, and any dismissal
        // gesture resets that flag.
        ModalBottomSheet(
            onDismissRequest = { openBottomSheet = false },
            sheetState = sheetState,
        ) {
            MenuRow(
                stringResource(id = R.string.play),
                Icons.Default.PlayArrow,
                stringResource(id = R.string.content_description_stream_play),
            ) {
                // Clears the flag so the sheet closes, then passes the selected group's id to the
                // player.
                openBottomSheet = false
                navigateToPlayer(selected.id)
            }
            Spacer(Modifier.padding(vertical = 8.dp))
            MenuRow(
                stringResource(id = R.string.delete),
                Icons.Default.Delete,
                stringResource(id = R.string.content_description_video_wall_delete),
            ) {
                // Swaps the sheet for the confirmation dialog while leaving `selected` unchanged,
                // so the delete targets the row that opened the sheet.
                openBottomSheet = false
                showDeleteDialog = true
            }
            Spacer(Modifier.padding(bottom = 24.dp))
        }
    }

    // The bottom bar gets the stream-list and settings navigation, a no-op lambda in the third
    // slot, and `BottomBarItem.VideoWall`.
    Scaffold(
        topBar = { AppTopBar() },
        bottomBar = { BottomBar(navigateToStreamList, navigateToSettings, {}, BottomBarItem.VideoWall) },
        floatingActionButton = {
            if (isSubscribed) {
                // Passes 0L as the id, whereas playing a row passes that row's `group.id`.
                FloatingActionButton(onClick = { navigateToEditor(0L) }) {
                    Icon(Icons.Default.Add, contentDescription = null)
                }
            }
        },
    ) { paddingValues ->
        if (isSubscribed) {
            // Uses the remembered `lazyListState`, so the scroll position survives recomposition,
            // such as when the sheet or dialog opens.
            LazyColumn(
                modifier = Modifier
                    .padding(paddingValues)
                    .fillMaxSize(),
                state = lazyListState,
                contentPadding = PaddingValues(8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
                content = {
                    items(wallList) { group ->
                        ListItem(
                            headlineContent = { Text(text = group.name.orEmpty()) },
                            modifier = Modifier.clickable { navigateToPlayer(group.id) },
                            trailingContent = {
                                IconButton(
                                    onClick = {
                                        selected = group
                                        openBottomSheet = true
                                    }
                                ) {
                                    Icon(Icons.Default.MoreVert, contentDescription = null)
                                }
                            }
                        )
                    }
                }
            )
        } else {
            // Shown whenever `isSubscribed` is false, including before the first state arrives.
            Column(
                modifier = Modifier
                    .padding(paddingValues)
                    .fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(text = stringResource(id = R.string.not_subscribed))
            }
        }
    }
}

/**
 * The opt-in is needed because `TopAppBar` is marked experimental in Material 3. The title is the
 * app name resource.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppTopBar() {
    TopAppBar(title = { Text(text = stringResource(id = R.string.app_name)) })
}
