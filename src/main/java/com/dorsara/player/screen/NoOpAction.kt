/*
 * Singleton click handler whose invoke does nothing, for slots that need a callback.
 */
package com.dorsara.player.screen

object NoOpAction : () -> Unit {
    override fun invoke() {
    }
}
