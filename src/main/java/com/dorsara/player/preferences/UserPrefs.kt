/*
 * Defines two app-wide preferences: a network-check bypass flag that defaults to false, and a
 * retry interval that defaults to 3.
 */
package com.dorsara.player.preferences

object UserPrefs {
    val bypassNetworkCheck = BooleanPreference("bypass_network_check", false)

    val retryInterval = IntPreference("retry_interval", 3)
}
