/*
 * Adapts a two-argument key selector to an index-only one by fetching items[index]; an
 * out-of-range index throws.
 */
package com.dorsara.player.screen

import com.dorsara.player.entity.StreamGroup

class IndexedItemKeyFunction(
    private val key: (Int, StreamGroup) -> Any,
    private val items: List<StreamGroup>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
