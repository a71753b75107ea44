/*
 * A sealed type with exactly two singleton states, Available and Unavailable.
 */
package com.dorsara.player.common

sealed class ConnectionState {
    data object Available : ConnectionState()
    data object Unavailable : ConnectionState()
}
