/*
 * Loads one stored stream, chosen by the id in saved state, and two playback preferences, then
 * reports the outcome through the state held by BaseViewModel. The screen starts in Loading and
 * moves to Initialized or Error once the init coroutine finishes. After that it may send
 * SteadyState, which writes the steady-support flag back to the stored stream.
 */
package com.dorsara.player.model

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.dorsara.player.ObjectBox
import com.dorsara.player.datastore.DataStoreRepository
import com.dorsara.player.entity.Stream
import com.dorsara.player.preferences.UserPrefs
import dagger.hilt.android.lifecycle.HiltViewModel
import io.objectbox.Box
import io.objectbox.kotlin.boxFor
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@HiltViewModel
class LocalPlayerViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    dataStore: DataStoreRepository
) : BaseViewModel<LocalPlayerContract.Command, LocalPlayerContract.State>(dataStore) {
    private var _stream: Stream? = null
    private val streamBox: Box<Stream> = ObjectBox.boxStore.boxFor()
    override fun createInitialState(): LocalPlayerContract.State {
        return LocalPlayerContract.State.Loading
    }
    override fun consume(event: LocalPlayerContract.State) {
    }
    /**
     * Declared above the init block so that it is already set when the init coroutine reads it. A
     * missing id becomes 0.
     */
    private val id: Long = savedStateHandle["id"] ?: 0
    /**
     * Holds the preference default until the init coroutine replaces it with the stored value.
     */
    var bypassNetworkCheck: Boolean = UserPrefs.bypassNetworkCheck.defValue
        private set
    var retryInterval: Int = UserPrefs.retryInterval.defValue
        private set
    /**
     * Throws if read before loading finishes or when no stream was found, so read it only in the
     * Initialized state.
     */
    val stream get() = _stream!!

    init {
        viewModelScope.launch {
            bypassNetworkCheck = getBoolean(UserPrefs.bypassNetworkCheck)
            retryInterval = getInt(UserPrefs.retryInterval)
            _stream = streamBox.get(id)
            withContext(Dispatchers.Main) {
                // A null lookup result gives Error, and any found stream gives Initialized.
                _state.value = if (_stream == null) {
                    LocalPlayerContract.State.Error
                } else {
                    LocalPlayerContract.State.Initialized
                }
            }
        }
    }

    override fun handleCommand(command: LocalPlayerContract.Command) {
        when (command) {
            is LocalPlayerContract.Command.SteadyState -> {
                // Ignored when no stream was loaded. Otherwise the cached entity is changed and
                // saved on IO, so stream shows the new flag too. For example, isSupported false
                // stores steady_unsupported true.
                _stream?.let {
                    viewModelScope.launch(Dispatchers.IO) {
                        it.steady_unsupported = !command.isSupported
                        streamBox.put(it)
                    }
                }
            }
        }
    }

}
