/*
 * Click handler that passes the id of the group captured at construction to the player callback.
 */
package com.dorsara.player.screen

import com.dorsara.player.entity.StreamGroup

class NavigateToPlayerAction(
    private val navigateToPlayer: (Long) -> Unit,
    private val wall: StreamGroup
) : () -> Unit {
    override fun invoke() {
        navigateToPlayer(wall.id)
    }
}
