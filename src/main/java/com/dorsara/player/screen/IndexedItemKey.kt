/*
 * Turns a key function of index and stream into an index-only lookup by fetching the stream from
 * the list.
 */
package com.dorsara.player.screen

import com.dorsara.player.entity.Stream

class IndexedItemKey(
    private val key: Function2<Int, Stream, Any>,
    private val items: List<Stream>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
