/*
 * Lists the saved streams and lets the user play, edit, open by app link, copy the URL of, or
 * delete each one. Stream rows come from the view model's flow and are drawn as cards in a lazy
 * column. Tapping a card calls play, which sends HTTP HLS/DASH sources to the Exo route and
 * everything else to the local player by id. The overflow button stores the row in `selected` and
 * opens a bottom sheet, and every sheet action and the delete dialog read that shared state.
 * Because of this, `selected` must be set before the sheet or the dialog is shown.
 */
package com.dorsara.player.screen

import android.content.Intent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.net.toUri
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.dorsara.player.R
import com.dorsara.player.common.HTTP_TYPE_AUTO
import com.dorsara.player.common.HTTP_TYPE_DASH
import com.dorsara.player.common.HTTP_TYPE_HLS
import com.dorsara.player.common.MenuRow
import com.dorsara.player.common.StreamProtocol
import com.dorsara.player.entity.Stream
import com.dorsara.player.model.StreamListViewModel
import com.dorsara.player.theme.AppTheme

import java.net.URLEncoder
import java.util.Locale

/**
 * Picks a player route from the stream's URI and type. Only an HTTP URI can go to the Exo route.
 * There it uses an explicit type as given, or, when the type is auto, guesses from a .m3u8 or .mpd
 * ending. Any other case falls back to the local player with the stream id.
 */
internal fun play(
    stream: Stream,
    navigateToLocalPlayer: (Long) -> Unit,
    navigateToExo: (String, Int, Int, String) -> Unit
) {
    // A stream with a null URI makes this a silent no-op, so neither callback runs.
    stream.uri?.let { uri ->
        var type = stream.type
        // Stays false for non-HTTP URIs and for HTTP URIs with auto type and an unknown ending,
        // which sends them to the local player.
        var isUriForExo = false
        if (StreamProtocol.fromUri(uri) == StreamProtocol.HTTP) {
            // 0 = type not set, guess it from the uri extension: 1 = HLS, 2 = DASH
            if (type != HTTP_TYPE_AUTO) {
                // An explicit HLS or DASH type is used as is, even if the extension says
                // otherwise.
                isUriForExo = true
            } else if (uri.lowercase(Locale.ROOT).endsWith(".m3u8")) {
                type = HTTP_TYPE_HLS
                isUriForExo = true
            } else if (uri.lowercase(Locale.ROOT).endsWith(".mpd")) {
                type = HTTP_TYPE_DASH
                isUriForExo = true
            }
        }

        val encodedUri = URLEncoder.encode(uri, java.nio.charset.StandardCharsets.UTF_8.toString())
        if (isUriForExo) {
            navigateToExo(
                encodedUri,
                type,
                stream.drm_scheme,
                stream.drm_license_uri?.let {
                    // The license URI is encoded the same way, and a null one becomes "", so the
                    // callback always receives a non-null string.
                    URLEncoder.encode(
                        it,
                        java.nio.charset.StandardCharsets.UTF_8.toString()
                    )
                } ?: "")

        } else {
            // The local player is given only the id, not the URI, and looks the stream up itself.
            navigateToLocalPlayer(stream.id)
        }
    }

}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StreamsScreen(
    viewModel: StreamListViewModel,
    navigateToExo: (String, Int, Int, String) -> Unit,
    navigateToLocalPlayer: (Long) -> Unit,
    navigateToEditor: (Long) -> Unit,
    navigateToSettings: () -> Unit,
    navigateToVideoWall: () -> Unit,
    showAbout: () -> Unit,
) {
    // Starts as an empty list until the flow first emits. Collection runs only while the lifecycle
    // is at least STARTED.
    val streamList by viewModel.streamList.collectAsStateWithLifecycle(initialValue = emptyList())
    // Holds a default Stream until the overflow button stores a real row. The sheet actions and
    // the delete dialog all act on this value.
    var selected by remember { mutableStateOf(Stream()) }
    var showDeleteDialog by remember { mutableStateOf(false) }
    var openBottomSheet by remember { mutableStateOf(false) }
    val sheetState = rememberModalBottomSheetState()
    val lazyListState = rememberLazyListState()

    // show delete confirmation dialog
    AnimatedVisibility(visible = showDeleteDialog) {
        // Confirming deletes whatever `selected` holds at click time, and the dialog text shows
        // its title.
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteDialog = false
                    viewModel.deleteStream(selected)
                }) {
                    Text(stringResource(id = R.string.ok))
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog = false }) {
                    Text(text = stringResource(id = R.string.cancel))
                }
            },
            title = {
                Text(text = stringResource(id = R.string.dialog_title_confirm_deleting))
            },
            text = {
                Text(text = selected.title)
            }
        )
    }

    // show menu sheet
    if (openBottomSheet) {
        // Composed only while openBottomSheet is true, so clearing that flag removes the sheet.
        ModalBottomSheet(
            onDismissRequest = { openBottomSheet = false },
            sheetState = sheetState
        ) {
            // CompositionLocals can only be read during composition, so they are captured here for
            // the click lambdas below.
            val clipboardManager = LocalClipboardManager.current
            val context = LocalContext.current
            MenuRow(
                label = stringResource(id = R.string.play),
                imageVector = Icons.Default.PlayArrow,
                contentDescription = stringResource(id = R.string.content_description_stream_play),
            ) {
                // Plays the chosen stream through the same routing as a card tap, then closes the
                // sheet.
                play(
                    stream = selected,
                    navigateToLocalPlayer = navigateToLocalPlayer,
                    navigateToExo = navigateToExo,
                )
                openBottomSheet = false
            }

            Spacer(modifier = Modifier.padding(vertical = 8.dp))
            MenuRow(
                label = stringResource(id = R.string.edit),
                imageVector = Icons.Default.Edit,
                contentDescription = stringResource(id = R.string.content_description_stream_edit),
            ) {
                // Opens the editor on the existing stream's id.
                navigateToEditor(selected.id)
                openBottomSheet = false
            }

            Spacer(modifier = Modifier.padding(vertical = 8.dp))
            MenuRow(
                label = stringResource(id = R.string.play_app_link),
                imageVector = Icons.Default.PlayArrow,
                contentDescription = stringResource(id = R.string.content_description_stream_play),
            ) {
                openBottomSheet = false
                // Builds a custom-scheme link that ends in the stream id and hands it to the
                // system as a VIEW intent.
                context.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        "streamplayer://player.example/play/${selected.id}".toUri()
                    )
                )

            }

            Spacer(modifier = Modifier.padding(vertical = 8.dp))
            MenuRow(
                label = stringResource(id = R.string.copy_url),
                imageVector = Icons.Default.ContentCopy,
                contentDescription = stringResource(id = R.string.content_description_copy_url),
            ) {
                openBottomSheet = false
                // A stream with a null URI leaves the clipboard unchanged.
                selected.uri?.let { clipboardManager.setText(AnnotatedString(it)) }
            }

            Spacer(modifier = Modifier.padding(vertical = 8.dp))
            MenuRow(
                label = stringResource(id = R.string.delete),
                imageVector = Icons.Default.Delete,
                contentDescription = stringResource(id = R.string.content_description_stream_delete),
            ) {
                // Swaps the sheet for the confirmation dialog. `selected` is left untouched, so
                // the dialog deletes the same stream.
                openBottomSheet = false
                showDeleteDialog = true
            }
            // Extra bottom space so the last row is not flush with the sheet's lower edge.
            Spacer(modifier = Modifier.padding(bottom = 24.dp))

        }
    }

    // scaffold
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(text = stringResource(id = R.string.app_name)) },
                actions = {
                    IconButton(onClick = showAbout) {
                        Icon(
                            imageVector = Icons.Default.Info,
                            contentDescription = stringResource(id = R.string.content_description_about)
                        )
                    }
                }
            )
        },
        bottomBar = {
            BottomBar(
                {},
                navigateToSettings,
                navigateToVideoWall,
                selected = BottomBarItem.StreamList
            )
        },
        floatingActionButton = {
            // new stream
            FloatingActionButton(onClick = { navigateToEditor(Stream.NEW_STREAM_ID) }) {
                // Opens the editor with Stream.NEW_STREAM_ID instead of a stored id.
                Icon(
                    imageVector = Icons.Default.Add,
                    contentDescription = stringResource(id = R.string.content_description_new_stream)
                )
            }
        },
    ) { paddings ->
        LazyColumn(
            state = lazyListState,
            contentPadding = PaddingValues(8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier
                .padding(paddings)
                .fillMaxSize(),
        ) {
            // A card tap plays the stream directly, without opening the menu sheet.
            items(streamList) { stream ->
                Card(
                    modifier = Modifier
                        .clickable {
                            play(
                                stream = stream,
                                navigateToLocalPlayer = navigateToLocalPlayer,
                                navigateToExo = navigateToExo,
                            )
                        }
                        .fillMaxWidth(),
                    elevation = CardDefaults.elevatedCardElevation(),
                ) {
                    Row(
                        modifier = Modifier.padding(vertical = 16.dp, horizontal = 8.dp),
                    ) {
                        // weight(1f) gives the text column all width left after the overflow
                        // button, so long titles and URIs are cut with an ellipsis instead of
                        // pushing the button away.
                        Column(
                            modifier = Modifier
                                .weight(1f)
                        ) {
                            Text(
                                text = stream.title,
                                style = MaterialTheme.typography.labelLarge,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                textAlign = TextAlign.Center,
                                modifier = Modifier
                                    .fillMaxWidth()
                            )
                            // Shows an empty line when the stream has no URI.
                            Text(
                                text = stream.uri ?: "",
                                style = MaterialTheme.typography.labelSmall,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                textAlign = TextAlign.Center,
                                modifier = Modifier
                                    .fillMaxWidth()
                            )
                        }
                        // Stores the row before opening the sheet so that every menu action
                        // targets this stream.
                        IconButton(onClick = {
                            selected = stream
                            openBottomSheet = true
                        }) {
                            Icon(
                                imageVector = Icons.Default.MoreVert,
                                contentDescription = stringResource(id = R.string.content_description_stream_menu)
                            )
                        }
                    }
                }
            }
        }
    }

}

/**
 * Wraps empty content in AppTheme, so it draws only the theme.
 */
@Composable
private fun DefaultPreview() {
    AppTheme {
    }
}
