/*
 * Drains decoded audio into a MediaSync instead of writing to the track directly. On the first
 * output format change it builds an AudioTrack and attaches it to the sync. Each decoded chunk is
 * copied into a fresh heap buffer, released back to the codec at once, and queued to the sync with
 * its presentation time. setMediaSync must be called before that first format change, otherwise
 * the renderer reports FAILED.
 */
package com.dorsara.libsldp;

import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaSync;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;

class AudioRendererV23 extends AudioRendererBase {
    private static final String TAG = "AudioRendererV23";
    private MediaSync mSync;

    @Override
    void drainDecoder() {
        while(true) {
            int chunkIndex = mDecoder.dequeueOutputBuffer(mBufferInfo, 0);
            if (MediaCodec.INFO_OUTPUT_FORMAT_CHANGED == chunkIndex) {
                // A later format change keeps the existing track and only reports STARTED again.
                if (mAudioTrack != null) {
                    notifyOnStateChange(RENDER_STATE.STARTED);
                    continue;
                }
                MediaFormat format = mDecoder.getOutputFormat();
                Log.d(TAG, format.toString());
                mAudioTrack = createAudioTrack(format);
                if (mSync == null || mAudioTrack == null || mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                    releaseAudioTrack();
                    notifyOnStateChange(RENDER_STATE.FAILED);
                    return;
                }
                mSync.setAudioTrack(mAudioTrack);
                notifyOnStateChange(RENDER_STATE.INITIALIZED);
                notifyOnStateChange(RENDER_STATE.STARTED);
            } else if (0 <= chunkIndex) {
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                    mDecoder.releaseOutputBuffer(chunkIndex, false);
                    continue;
                }
                ByteBuffer inputBuffer = mDecoder.getOutputBuffer(chunkIndex);
                // The copy lets the codec buffer be returned right away. The codec index is passed
                // to the sync only as the buffer id.
                ByteBuffer outputBuffer = ByteBuffer.allocate(inputBuffer.remaining());
                outputBuffer.put(inputBuffer);
                ((Buffer) outputBuffer).flip();
                mDecoder.releaseOutputBuffer(chunkIndex, false);
                if (mSync != null) {
                    mSync.queueAudio(outputBuffer, chunkIndex, mBufferInfo.presentationTimeUs);
                }
            }
            else {
                // Any other negative index, such as try-again-later, ends this drain until more
                // input is queued.
                return;
            }
        }
    }

    void setMediaSync(MediaSync mediaSync) {
        mSync = mediaSync;
    }
}
