/*
 * Reads and writes typed settings in the Preferences DataStore named settings. Each read is a Flow
 * of one key's value, which falls back to the caller's default while the key is unset. Each save
 * is a suspending edit. The typed overrides all route through the two generic helpers.
 */
package com.dorsara.player.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import javax.inject.Inject

/**
 * The delegate keeps one DataStore per process for this file, and getDataStore exposes it to
 * callers outside this file.
 */
private val Context.preferencesStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

fun Context.getDataStore(): DataStore<Preferences> = preferencesStore

class DataStoreRepositoryImpl @Inject constructor(
    private val dataStore: DataStore<Preferences>
) : DataStoreRepository {
    /**
     * A change to any key emits again, even when this key's value stays the same.
     */
    private fun <T> read(key: Preferences.Key<T>, defValue: T): Flow<T> =
        dataStore.data.map { it[key] ?: defValue }

    private suspend fun <T> save(key: Preferences.Key<T>, value: T) {
        // edit writes the preferences atomically and resumes once the change is stored.
        dataStore.edit { it[key] = value }
    }

    override fun readString(key: Preferences.Key<String>, defValue: String) = read(key, defValue)
    override suspend fun saveString(key: Preferences.Key<String>, value: String) = save(key, value)

    override fun readInt(key: Preferences.Key<Int>, defValue: Int) = read(key, defValue)
    override suspend fun saveInt(key: Preferences.Key<Int>, value: Int) = save(key, value)

    override fun readBoolean(key: Preferences.Key<Boolean>, defValue: Boolean) = read(key, defValue)
    override suspend fun saveBoolean(key: Preferences.Key<Boolean>, value: Boolean) = save(key, value)

    override fun readLong(key: Preferences.Key<Long>, defValue: Long) = read(key, defValue)
    override suspend fun saveLong(key: Preferences.Key<Long>, value: Long) = save(key, value)

    override fun readFloat(key: Preferences.Key<Float>, defValue: Float) = read(key, defValue)
    override suspend fun saveFloat(key: Preferences.Key<Float>, value: Float) = save(key, value)
}
