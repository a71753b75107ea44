/*
 * Base for view models that turn commands into state. accept queues each command on an unbounded
 * channel, and one coroutine started at construction drains it, calling handleCommand for one
 * command at a time on viewModelScope. Subclasses write to _state, which starts from
 * createInitialState, and callers read it through the read-only state. The preference helpers read
 * one value on the IO dispatcher, expose a preference as a StateFlow shared while it has
 * subscribers, or save a value without waiting.
 */
package com.dorsara.player.model

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorsara.player.datastore.DataStoreRepository
import com.dorsara.player.preferences.BooleanPreference
import com.dorsara.player.preferences.FloatPreference
import com.dorsara.player.preferences.IntPreference
import com.dorsara.player.preferences.LongPreference
import com.dorsara.player.preferences.StringPreference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted.Companion.WhileSubscribed
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.withContext

/**
 * Keeps a preference flow's upstream collection running for 5,000 ms after its last subscriber
 * leaves, so a subscriber returning within 5 seconds does not restart the read.
 */
private const val TIMEOUT = 5_000L

abstract class BaseViewModel<Command : Any, State>(
    private val dataStore: DataStoreRepository,
) : ViewModel() {
    /**
     * Runs when _state is initialised, during BaseViewModel construction and before subclass
     * properties are set, so createInitialState must not depend on them.
     */
    private val initialState by lazy {
        createInitialState()
    }

    protected val _state: MutableStateFlow<State> = MutableStateFlow(initialState)
    val state = _state.asStateFlow()
    /**
     * An unlimited buffer means send never suspends and no command is dropped while an earlier one
     * is still being handled.
     */
    private val commandChannel = Channel<Command>(Channel.UNLIMITED)

    init {
        // The collector lives as long as viewModelScope, so commands are no longer processed once
        // the view model is cleared.
        viewModelScope.launch {
            handleCommands()
        }
    }

    private suspend fun handleCommands() {
        commandChannel.consumeAsFlow().collect { handleCommand(it) }
    }

    /**
     * Launching lets non-suspending callers, such as UI code, queue a command.
     */
    fun accept(command: Command) {
        viewModelScope.launch {
            commandChannel.send(command)
        }
    }

    protected abstract fun handleCommand(command: Command)

    abstract fun createInitialState(): State

    abstract fun consume(event: State)

    /**
     * first() takes the current stored value and then stops collecting, unlike the toStateFlow
     * variants, which keep watching.
     */
    suspend fun getBoolean(preference: BooleanPreference): Boolean {
        return withContext(Dispatchers.IO) {
            dataStore.readBoolean(preference.key, preference.defValue).first()
        }
    }

    suspend fun getFloat(preference: FloatPreference): Float {
        return withContext(Dispatchers.IO) {
            dataStore.readFloat(preference.key, preference.defValue).first()
        }
    }

    suspend fun getInt(preference: IntPreference): Int {
        return withContext(Dispatchers.IO) {
            dataStore.readInt(preference.key, preference.defValue).first()
        }
    }

    suspend fun getLong(preference: LongPreference): Long {
        return withContext(Dispatchers.IO) {
            dataStore.readLong(preference.key, preference.defValue).first()
        }
    }

    suspend fun getString(preference: StringPreference): String {
        return withContext(Dispatchers.IO) {
            dataStore.readString(preference.key, preference.defValue).first()
        }
    }

    /**
     * Each call builds a new StateFlow. It shows defValue until the store emits its first value.
     */
    fun BooleanPreference.toStateFlow(): StateFlow<Boolean> {
        return dataStore.readBoolean(key, defValue)
            .stateIn(viewModelScope, WhileSubscribed(TIMEOUT), defValue)
    }

    fun FloatPreference.toStateFlow(): StateFlow<Float> {
        return dataStore.readFloat(key, defValue)
            .stateIn(viewModelScope, WhileSubscribed(TIMEOUT), defValue)
    }

    fun IntPreference.toStateFlow(): StateFlow<Int> {
        return dataStore.readInt(key, defValue)
            .stateIn(viewModelScope, WhileSubscribed(TIMEOUT), defValue)
    }

    fun LongPreference.toStateFlow(): StateFlow<Long> {
        return dataStore.readLong(key, defValue)
            .stateIn(viewModelScope, WhileSubscribed(TIMEOUT), defValue)
    }

    fun StringPreference.toStateFlow(): StateFlow<String> {
        return dataStore.readString(key, defValue)
            .stateIn(viewModelScope, WhileSubscribed(TIMEOUT), defValue)
    }

    /**
     * Returns before the write finishes.
     */
    fun saveBoolean(preference: BooleanPreference, newValue: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            dataStore.saveBoolean(preference.key, newValue)
        }
    }

    fun saveFloat(preference: FloatPreference, newValue: Float) {
        viewModelScope.launch(Dispatchers.IO) {
            dataStore.saveFloat(preference.key, newValue)
        }
    }

    fun saveInt(preference: IntPreference, newValue: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            dataStore.saveInt(preference.key, newValue)
        }
    }

    fun saveLong(preference: LongPreference, newValue: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            dataStore.saveLong(preference.key, newValue)
        }
    }

    fun saveString(preference: StringPreference, newValue: String) {
        viewModelScope.launch(Dispatchers.IO) {
            dataStore.saveString(preference.key, newValue)
        }
    }

    /**
     * Optimistic loop: function works on a snapshot, and the result is kept only if value was not
     * changed in the meantime. Otherwise function runs again on the new value, so it may run more
     * than once and should have no side effects. For example, two concurrent increments from 0:
     * one compareAndSet fails, that increment reruns on 1, and the value ends at 2.
     */
    inline fun <T> MutableStateFlow<T>.update(function: (T) -> T) {
        while (true) {
            val prevValue = value
            val nextValue = function(prevValue)
            if (compareAndSet(prevValue, nextValue)) {
                return
            }
        }
    }
}
