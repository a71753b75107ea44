/*
 * Holds a DataStore string key built from the given name, plus a fallback value that the caller
 * can supply.
 */
package com.dorsara.player.preferences

import androidx.datastore.preferences.core.stringPreferencesKey

class StringPreference(name: String, val defValue: String = "") {
    val key = stringPreferencesKey(name)
}
