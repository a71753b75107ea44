/*
 * Exposes every stored Stream, sorted by name, as a Flow, and deletes streams by id. deleteStream
 * wraps the id in a Remove command for the base class's accept, and handleCommand routes it to
 * onRemoveStream. That method removes the row on the IO dispatcher, and the subscribed query then
 * emits the shortened list. The state stays Idle throughout.
 */
package com.dorsara.player.model

import androidx.lifecycle.viewModelScope
import com.dorsara.player.ObjectBox
import com.dorsara.player.datastore.DataStoreRepository
import com.dorsara.player.entity.Stream
import com.dorsara.player.entity.Stream_
import dagger.hilt.android.lifecycle.HiltViewModel
import io.objectbox.Box
import io.objectbox.kotlin.toFlow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import javax.inject.Inject

@HiltViewModel
class StreamListViewModel @Inject constructor(
    dataStore: DataStoreRepository
) : BaseViewModel<StreamListContract.Command, StreamListContract.State>(dataStore) {

    private val streamBox: Box<Stream> = ObjectBox.boxStore.boxFor(Stream::class.java)

    /**
     * The subscription emits the current results and runs the query again after each change to the
     * Stream box.
     */
    val streamList = streamBox.query().order(Stream_.name).build().subscribe().toFlow()

    init {
        viewModelScope.launch(Dispatchers.IO) {
        }
    }

    override fun createInitialState(): StreamListContract.State =
        StreamListContract.State.Idle

    override fun handleCommand(command: StreamListContract.Command) {
        when (command) {
            is StreamListContract.Command.Remove -> onRemoveStream(command)
        }
    }

    override fun consume(event: StreamListContract.State) {}

    fun deleteStream(stream: Stream) = accept(StreamListContract.Command.Remove(stream.id))

    private fun onRemoveStream(command: StreamListContract.Command.Remove) {
        viewModelScope.launch(Dispatchers.IO) {
            streamBox.remove(command.id)
        }
    }
}
