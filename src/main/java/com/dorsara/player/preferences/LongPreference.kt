/*
 * Holds a DataStore long key built from the given name, plus a fallback value that is 0L unless
 * one is passed.
 */
package com.dorsara.player.preferences

import androidx.datastore.preferences.core.longPreferencesKey

class LongPreference(name: String, val defValue: Long = 0L) {
    val key = longPreferencesKey(name)
}
