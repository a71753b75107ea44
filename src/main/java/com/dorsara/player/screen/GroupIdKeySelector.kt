/*
 * Item key selector that ignores the index and returns the group's id.
 */
package com.dorsara.player.screen

import com.dorsara.player.entity.StreamGroup

object GroupIdKeySelector : (Int, StreamGroup) -> Any {
    override fun invoke(index: Int, group: StreamGroup): Any = group.id
}
