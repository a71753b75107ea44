/*
 * Builds the video-wall editor screen: a top bar with close and save actions, column and row
 * pickers from one to three, and a checklist of streams. The screen follows the view model's state
 * flow. It asks the view model to initialise the form once loading reaches 100, and it leaves the
 * screen when the state becomes Done. The product of the column and row counts is held as maxItems
 * and passed down to each stream row, where it goes with that row's checked flag into the
 * checked-change handler. Count changes go through ColumnSelected and RowSelected, after which
 * maxItems is read back from the view model.
 */
package com.dorsara.player.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dorsara.player.R
import com.dorsara.player.common.DropdownSelector
import com.dorsara.player.entity.Stream
import com.dorsara.player.model.VideoWallEditorContract
import com.dorsara.player.model.VideoWallEditorViewModel
import com.dorsara.player.theme.AppTheme

/**
 * Renders only the top bar inside the app theme, with no view model and a back action that does
 * nothing.
 */
@Composable
private fun DefaultPreview() {
    AppTheme {
        DefaultPreviewContent()
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VideoWallEditorScreen(
    viewModel: VideoWallEditorViewModel,
    popBackStack: () -> Unit,
) {
    // The empty list is shown until the first emission, and collection pauses while the lifecycle
    // is below STARTED.
    val streamList by viewModel.streamList.collectAsStateWithLifecycle(emptyList())
    // Taken from the view model's counts once the form is initialised, then changed when a column
    // or row is picked.
    var maxItems by remember(viewModel.isInitialized) { mutableIntStateOf(viewModel.columnCount * viewModel.rowCount) }

    val lazyListState = rememberLazyListState()
    // createInitialState supplies the value until the flow emits.
    val state by viewModel.state
        .collectAsStateWithLifecycle(viewModel.createInitialState())
    // Binding the value to a local lets each branch smart-cast it to its subtype.
    when (val state = state) {
        is VideoWallEditorContract.State.Done -> {
            // The constant key starts the effect once each time the Done branch enters
            // composition, so recompositions while Done do not call popBackStack again.
            LaunchedEffect(key1 = "onDone") {
                popBackStack()
            }
        }

        is VideoWallEditorContract.State.Loading -> {
            // Progress below 100 composes nothing here; only the completed load sends InitForm.
            if (state.progress == 100) {
                // With a fixed key, InitForm is sent once per entry into this branch, not on every
                // recomposition.
                LaunchedEffect(key1 = "onInitialized") {
                    viewModel.accept(VideoWallEditorContract.Command.InitForm)
                }
            }
        }

        else -> {}
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { TopBarTitle() },
                navigationIcon = { TopBarNavigationIcon(popBackStack) },
                actions = { TopBarActions(viewModel) }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // After each pick, maxItems is recomputed from the view model; for example, 3
                // columns and 2 rows give 6, which re-keys every row's maxItemsState.
                DropdownSelector(
                    label = stringResource(R.string.columns),
                    entries = listOf("1", "2", "3"),
                    entryIndex = viewModel.columnCount - 1,
                    onSelected = {
                        ColumnSelected(viewModel, maxItems, it)
                        maxItems = viewModel.columnCount * viewModel.rowCount
                    },
                )
            }
            Row(
                modifier = Modifier.padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                DropdownSelector(
                    label = stringResource(R.string.rows),
                    entries = listOf("1", "2", "3"),
                    entryIndex = viewModel.rowCount - 1,
                    onSelected = {
                        RowSelected(viewModel, maxItems, it)
                        maxItems = viewModel.columnCount * viewModel.rowCount
                    },
                )
            }
            Row(
                modifier = Modifier.padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Rows are rebuilt through StreamItems with the current maxItems, so a count
                // change reaches every visible item.
                LazyColumn(
                    modifier = Modifier
                        .padding(padding)
                        .fillMaxSize(),
                    state = lazyListState,
                    contentPadding = PaddingValues(all = 8.dp),
                    reverseLayout = false,
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                    content = {
                        StreamItems(streamList, viewModel, maxItems)
                    },
                )
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DefaultPreviewContent() {
    TopAppBar(
        title = { TopBarTitle() },
        navigationIcon = { TopBarNavigationIcon {} },
    )
}

@Composable
private fun TopBarTitle() {
    Text(text = stringResource(R.string.video_wall))
}

@Composable
private fun TopBarNavigationIcon(popBackStack: () -> Unit) {
    // The trailing () invokes what VideoWallNavigationIcon returns, so the icon is composed here
    // rather than passed along.
    VideoWallNavigationIcon(popBackStack) {
        Icon(
            painter = painterResource(id = R.drawable.ic_arrow_left),
            contentDescription = stringResource(R.string.stream_wizard_close)
        )
    }()
}

@Composable
private fun TopBarActions(viewModel: VideoWallEditorViewModel) {
    // As with the navigation icon, the returned content is invoked immediately.
    VideoWallSaveButton(viewModel) {
        Text(text = stringResource(R.string.stream_wizard_save))
    }()
}

/**
 * The maxItems passed in is wrapped in a new state holder that lives only for this call, so the
 * screen rereads the counts from the view model instead of reading this holder.
 */
private fun ColumnSelected(viewModel: VideoWallEditorViewModel, maxItems: Int, index: Int) =
    ColumnCountChange(viewModel, mutableIntStateOf(maxItems))(index)

/**
 * Works like ColumnSelected but goes through RowCountChange.
 */
private fun RowSelected(viewModel: VideoWallEditorViewModel, maxItems: Int, index: Int) =
    RowCountChange(viewModel, mutableIntStateOf(maxItems))(index)

private fun LazyListScope.StreamItems(
    streamList: List<Stream>,
    viewModel: VideoWallEditorViewModel,
    maxItems: Int,
) {
    // Keying by StreamIdKey makes each item's remembered state follow its stream when the list
    // changes; the keys must be unique within the list.
    itemsIndexed(streamList, key = StreamIdKey) { _, stream ->
        val checkedState = remember { mutableStateOf(stream.id in viewModel.selectedStreams) }
        // checkedState starts from the view model's selection and then survives recompositions of
        // this item, while maxItemsState is recreated whenever maxItems changes.
        val maxItemsState = remember(maxItems) { mutableIntStateOf(maxItems) }
        // The whole row is the click target with checkbox semantics, and both state holders are
        // handed to StreamCheckedChange.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .toggleable(
                    value = checkedState.value,
                    role = Role.Checkbox,
                    onValueChange = StreamCheckedChange(viewModel, stream, checkedState, maxItemsState)
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null onCheckedChange makes the checkbox display-only, so taps go through the row's
            // toggleable and are handled once.
            Checkbox(checked = checkedState.value, onCheckedChange = null)
            Text(text = stream.title)
        }
    }
}
