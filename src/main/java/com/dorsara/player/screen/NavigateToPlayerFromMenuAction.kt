/*
 * Calls the player callback with the id of the group captured when this handler was built.
 */
package com.dorsara.player.screen

import com.dorsara.player.entity.StreamGroup

class NavigateToPlayerFromMenuAction(
    private val navigateToPlayer: (Long) -> Unit,
    private val wall: StreamGroup
) : () -> Unit {
    override fun invoke() {
        navigateToPlayer(wall.id)
    }
}
