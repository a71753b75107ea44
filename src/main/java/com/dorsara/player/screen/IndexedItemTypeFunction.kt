package com.dorsara.player.screen

import com.dorsara.player.entity.StreamGroup

/**
 * Returns null as the content type for every item.
 */
class IndexedItemTypeFunction(
    private val items: List<StreamGroup>
) : (Int) -> Any? {
    // All items share one content type; the lookup only checks the index.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
