/*
 * Holds a DataStore int key built from the given name, plus a fallback value that is 0 unless one
 * is passed.
 */
package com.dorsara.player.preferences

import androidx.datastore.preferences.core.intPreferencesKey

class IntPreference(name: String, val defValue: Int = 0) {
    val key = intPreferencesKey(name)
}
