package com.dorsara.player.player

import android.media.AudioTrack
import java.util.concurrent.atomic.AtomicLong
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/**
 * What a device's AudioTrack does and Robolectric's does not: while stopped it takes bytes only
 * until its buffer is full and then returns a short count. Counts the bytes it took.
 */
@Implements(AudioTrack::class)
class DeviceAudioTrack : ShadowAudioTrack() {
    @RealObject
    private lateinit var track: AudioTrack
    private var buffered = 0

    @Implementation
    override fun native_write_byte(
        audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, format: Int, isBlocking: Boolean
    ): Int {
        var size = sizeInBytes
        if (track.playState != AudioTrack.PLAYSTATE_PLAYING) {
            size = minOf(size, BUFFER_BYTES - buffered)
            buffered += size
        }
        if (size == 0) {
            return 0
        }
        val written = super.native_write_byte(audioData, offsetInBytes, size, format, isBlocking)
        WRITTEN.addAndGet(written.toLong())
        return written
    }

    companion object {
        const val BUFFER_BYTES = 32 * 1024
        /** PCM bytes taken by all tracks. */
        val WRITTEN = AtomicLong()
    }
}
