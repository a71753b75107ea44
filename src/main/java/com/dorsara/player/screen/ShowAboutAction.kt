/*
 * Forwards a click to the showAbout callback, adding no other behavior.
 */
package com.dorsara.player.screen

internal class ShowAboutAction(
    private val showAbout: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        showAbout()
    }
}
