/*
 * A click handler that does nothing, shared as one object.
 */
package com.dorsara.player.screen

internal object EmptyAction : () -> Unit {
    override fun invoke() {
    }
}
