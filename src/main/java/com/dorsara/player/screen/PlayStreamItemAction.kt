/*
 * Plays one list item: the stream is fixed at construction, unlike PlayStreamAction, which reads
 * the selection on each click.
 */
package com.dorsara.player.screen

import com.dorsara.player.entity.Stream

internal class PlayStreamItemAction(
    private val stream: Stream,
    private val navigateToLocalPlayer: (Long) -> Unit,
    private val navigateToExo: (String, Int, Int, String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        play(stream, navigateToLocalPlayer, navigateToExo)
    }
}
