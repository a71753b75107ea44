/*
 * Holds a DataStore float key built from the given name, plus a fallback value that is 0f unless
 * one is passed.
 */
package com.dorsara.player.preferences

import androidx.datastore.preferences.core.floatPreferencesKey

class FloatPreference(name: String, val defValue: Float = 0f) {
    val key = floatPreferencesKey(name)
}
