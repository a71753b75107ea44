/*
 * Typed contract for storing preferences: each value type has a read that returns a Flow and a
 * suspending save, and the Preferences.Key type parameter ties each key to one value type.
 */
package com.dorsara.player.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow

interface DataStoreRepository {
    /**
     * Callers collect the Flow rather than getting a single value.
     */
    fun readString(key: Preferences.Key<String>, defValue: String) : Flow<String>
    /**
     * This is suspending, so it must be called from a coroutine or another suspend function.
     */
    suspend fun saveString(key: Preferences.Key<String>, value: String)

    fun readInt(key: Preferences.Key<Int>, defValue: Int) : Flow<Int>
    suspend fun saveInt(key: Preferences.Key<Int>, value: Int)

    fun readBoolean(key: Preferences.Key<Boolean>, defValue: Boolean) : Flow<Boolean>
    suspend fun saveBoolean(key: Preferences.Key<Boolean>, value: Boolean)

    fun readLong(key: Preferences.Key<Long>, defValue: Long) : Flow<Long>
    suspend fun saveLong(key: Preferences.Key<Long>, value: Long)

    fun readFloat(key: Preferences.Key<Float>, defValue: Float) : Flow<Float>
    suspend fun saveFloat(key: Preferences.Key<Float>, value: Float)
}
