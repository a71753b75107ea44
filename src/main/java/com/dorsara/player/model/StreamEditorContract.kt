package com.dorsara.player.model

// Maps a pbkeylen value (16, 24, 32) to its selection index and back.
internal fun Int.toPbkeylenIndex(): Int {
    // Unknown key lengths map to index 0.
    return when (this) {
        16 -> 0
        24 -> 1
        32 -> 2
        else -> 0
    }
}

internal fun Int.toPbkeylenValue(): Int {
    // Out-of-range indexes fall back to 16.
    return when (this) {
        0 -> 16
        1 -> 24
        2 -> 32
        else -> 16
    }
}
