/*
 * Key function that uses each stream's id as its item key and ignores the index.
 */
package com.dorsara.player.screen

import com.dorsara.player.entity.Stream

internal object StreamIdKey : Function2<Int, Stream, Any> {
    override fun invoke(index: Int, stream: Stream): Any = stream.id
}
