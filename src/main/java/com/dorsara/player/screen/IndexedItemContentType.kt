/*
 * Gives every item index a null content type, reading the item first so bad indexes throw.
 */
package com.dorsara.player.screen

import com.dorsara.player.entity.Stream

class IndexedItemContentType(
    private val items: List<Stream>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
