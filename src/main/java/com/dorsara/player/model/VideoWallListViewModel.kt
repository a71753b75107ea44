/*
 * Backs the video wall list. It exposes every StreamGroup sorted by name as a Flow, checks the
 * subscription once on start, and removes walls through the command path.
 */
package com.dorsara.player.model

import androidx.lifecycle.viewModelScope
import com.dorsara.player.ObjectBox
import com.dorsara.player.billing.isSubscribed
import com.dorsara.player.datastore.DataStoreRepository
import com.dorsara.player.entity.StreamGroup
import com.dorsara.player.entity.StreamGroup_
import dagger.hilt.android.lifecycle.HiltViewModel
import io.objectbox.Box
import io.objectbox.kotlin.toFlow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import javax.inject.Inject

@HiltViewModel
class VideoWallListViewModel @Inject constructor(
    dataStore: DataStoreRepository
) : BaseViewModel<StreamListContract.Command, VideoWallListContract.State>(dataStore) {

    private val streamGroupBox: Box<StreamGroup> = ObjectBox.boxStore.boxFor(StreamGroup::class.java)

    /**
     * The subscription sends the whole sorted list again after every change to the box, including
     * removals made by handleCommand.
     */
    val wallList = streamGroupBox.query().order(StreamGroup_.name).build().subscribe().toFlow()

    /**
     * isSubscribed reads the database, so it runs on IO, and only the state write moves to Main.
     */
    init {
        viewModelScope.launch(Dispatchers.IO) {
            val subscribed = isSubscribed()
            withContext(Dispatchers.Main) {
                _state.value = VideoWallListContract.State.SubscriptionState(subscribed)
            }
        }
    }

    /**
     * Until the check finishes, the list screen sees not subscribed.
     */
    override fun createInitialState(): VideoWallListContract.State =
        VideoWallListContract.State.SubscriptionState(false)

    override fun handleCommand(command: StreamListContract.Command) {
        when (command) {
            is StreamListContract.Command.Remove -> viewModelScope.launch(Dispatchers.IO) {
                // Removing an id that isn't stored does nothing.
                streamGroupBox.remove(command.id)
            }
        }
    }

    override fun consume(event: VideoWallListContract.State) {}

    fun deleteWall(group: StreamGroup) = accept(StreamListContract.Command.Remove(group.id))
}
