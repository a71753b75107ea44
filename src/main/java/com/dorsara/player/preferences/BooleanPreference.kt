/*
 * Holds a DataStore boolean key built from the given name, plus a fallback value that is false
 * unless one is passed.
 */
package com.dorsara.player.preferences

import androidx.datastore.preferences.core.booleanPreferencesKey

class BooleanPreference(name: String, val defValue: Boolean = false) {
    val key = booleanPreferencesKey(name)
}
