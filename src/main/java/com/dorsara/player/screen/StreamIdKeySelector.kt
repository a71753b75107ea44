/*
 * Keys list items by stream id, ignoring the index, so identity follows streams.
 */
package com.dorsara.player.screen

import com.dorsara.player.entity.Stream

internal object StreamIdKeySelector : (Int, Stream) -> Any {
    override fun invoke(index: Int, stream: Stream): Any = stream.id
}
