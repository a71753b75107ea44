/*
 * Loads or creates a StreamGroup and saves its name, grid size and selected stream ids.
 * Construction reads the group on the IO dispatcher, then reports Loading(0), and after that
 * Loading(100) or Error, on the main thread. InitForm copies the group into the Compose state
 * fields and returns the state to Idle; it does nothing until the load has set streamGroup. Save
 * writes the edited fields back through the same box.
 */
package com.dorsara.player.model

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.dorsara.player.ObjectBox
import com.dorsara.player.common.textFieldValue
import com.dorsara.player.datastore.DataStoreRepository
import com.dorsara.player.entity.Stream
import com.dorsara.player.entity.StreamGroup
import com.dorsara.player.entity.Stream_
import dagger.hilt.android.lifecycle.HiltViewModel
import io.objectbox.Box
import io.objectbox.kotlin.toFlow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber
import javax.inject.Inject

@HiltViewModel
class VideoWallEditorViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    dataStore: DataStoreRepository,
) : BaseViewModel<VideoWallEditorContract.Command, VideoWallEditorContract.State>(dataStore) {

    private val streamBox: Box<Stream> = ObjectBox.boxStore.boxFor(Stream::class.java)
    private val streamGroupBox: Box<StreamGroup> =
        ObjectBox.boxStore.boxFor(StreamGroup::class.java)

    private var streamGroup: StreamGroup? = null
    /**
     * A missing or zero id means a new wall; ObjectBox ids start at 1.
     */
    private val id: Long = savedStateHandle["id"] ?: 0L
    var wallName by mutableStateOf("")
        private set
    var isInitialized by mutableStateOf(false)
        private set
    /**
     * Insertion order is kept, so the grid limit applied at save keeps the earliest selections.
     */
    var selectedStreams: MutableSet<Long> = LinkedHashSet()
    val streamList: Flow<List<Stream>> =
        streamBox.query().order(Stream_.name).build().subscribe().toFlow()
    var rowCount by mutableIntStateOf(2)
    var columnCount by mutableIntStateOf(2)

    init {
        viewModelScope.launch(Dispatchers.IO) {
            withContext(Dispatchers.Main) {
                _state.value = VideoWallEditorContract.State.Loading(0)
            }
            streamGroup = if (id > 0) {
                // get returns null for an unknown id, which the next block turns into Error.
                streamGroupBox.get(id)
            } else {
                // Named after the stored wall count, so with two walls saved the default name is
                // "Video Wall #3".
                StreamGroup().apply { name = "Video Wall #${streamGroupBox.query().build().count() + 1}" }
            }
            withContext(Dispatchers.Main) {
                if (streamGroup == null) {
                    _state.value = VideoWallEditorContract.State.Error
                } else {
                    _state.value = VideoWallEditorContract.State.Loading(100)
                }
            }
        }
    }

    override fun createInitialState(): VideoWallEditorContract.State =
        VideoWallEditorContract.State.Idle

    override fun handleCommand(command: VideoWallEditorContract.Command) = when (command) {
        is VideoWallEditorContract.Command.InitForm -> onInitialized()
        is VideoWallEditorContract.Command.Save -> onSave()
    }

    override fun consume(event: VideoWallEditorContract.State) {}
    /**
     * Skipped entirely while streamGroup is null, so the fields keep their defaults and the state
     * stays as the load left it.
     */
    private fun onInitialized() {
        streamGroup?.let {
            wallName = it.name.textFieldValue()
            rowCount = it.rows
            columnCount = it.cols
            isInitialized = true
            viewModelScope.launch(Dispatchers.Main) {
                _state.value = VideoWallEditorContract.State.Idle
            }
        }
    }

    private fun onSave() {
        // With nothing selected, Save writes nothing and the state never reaches Done.
        if (selectedStreams.isNotEmpty()) {
            Timber.d(selectedStreams.joinToString(","))
            // Updates the wall that was loaded, or inserts the new one.
            val streamGroup = this.streamGroup ?: StreamGroup()
            streamGroup.name = wallName
            streamGroup.rows = rowCount
            streamGroup.cols = columnCount
            // Only rows times columns ids fit: selecting 4, 9 and 7 for a 1 by 2 grid stores
            // "4,9".
            streamGroup.streamIds = selectedStreams.take(rowCount * columnCount).joinToString(",")
            Timber.d("selectedStreams.size -> ${selectedStreams.size}")
            // put inserts an entity whose id is 0 and assigns it an id; otherwise it overwrites
            // the stored entity.
            streamGroupBox.put(streamGroup)
            viewModelScope.launch(Dispatchers.Main) {
                _state.value = VideoWallEditorContract.State.Done
            }
        }
    }

}
