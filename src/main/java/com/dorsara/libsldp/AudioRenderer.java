/*
 * Decodes audio by draining MediaCodec output straight into an AudioTrack, writing PCM from a
 * polling loop and reporting track readiness through the base class's state notifications. Within
 * one drainDecoder call, chunkIndex, chunkOffset and chunkSize describe a held decoder buffer
 * whose bytes are still waiting to be written. getAudioTimeMs turns the track's played frame count
 * into milliseconds, using the sample rate captured at the last format change.
 */
package com.dorsara.libsldp;

import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

class AudioRenderer extends AudioRendererBase {
    private static final String TAG = "AudioRenderer";
    private int mSampleRate;

    @Override
    void drainDecoder() throws InterruptedException {
        int chunkSize = 0;
        int chunkOffset = 0;
        int chunkIndex = MediaCodec.INFO_TRY_AGAIN_LATER;

        byte[] data = null;
        while (true) {

            // A held buffer with bytes left is finished first. The 1 ms sleep gives the track time
            // to free space before the retry, and the codec buffer is released only once every
            // byte has been written.
            if (chunkIndex >= 0 && chunkSize > 0) {

                // wait for the Audio Track buffer available some space
                TimeUnit.MILLISECONDS.sleep(1);

                int written = mAudioTrack.write(data, chunkOffset, chunkSize);
                chunkOffset += written;
                chunkSize -= written;

                // have we written all the data
                if (chunkSize == 0) {
                    mDecoder.releaseOutputBuffer(chunkIndex, false);
                    chunkIndex = MediaCodec.INFO_TRY_AGAIN_LATER;
                }
                else {
                    continue;
                }
            }

            // A timeout of 0 makes this a non-blocking poll. Any negative index other than a
            // format change ends the drain, so the caller can queue more input.
            chunkIndex = mDecoder.dequeueOutputBuffer(mBufferInfo, 0);
            if (MediaCodec.INFO_OUTPUT_FORMAT_CHANGED == chunkIndex) {
                MediaFormat format = mDecoder.getOutputFormat();
                Log.d(TAG, format.toString());

                // create an instance of Audio Track

                mSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                // Any earlier track is released before a new one is built for the new format.
                releaseAudioTrack();
                mAudioTrack = createAudioTrack(format);

                if (mAudioTrack != null && mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                    notifyOnStateChange(RENDER_STATE.INITIALIZED);
                }
                else {
                    releaseAudioTrack();
                    notifyOnStateChange(RENDER_STATE.FAILED);
                    break;
                }
            } else if (0 <= chunkIndex) {
                ByteBuffer chunk = mDecoder.getOutputBuffer(chunkIndex);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                    mDecoder.releaseOutputBuffer(chunkIndex, false);
                    break;
                }
                data = new byte[chunk.remaining()];
                chunk.get(data);
                int written = mAudioTrack.write(data, mBufferInfo.offset, mBufferInfo.size);
                if (mBufferInfo.size == written) {
                    mDecoder.releaseOutputBuffer(chunkIndex, false);
                    chunkIndex = MediaCodec.INFO_TRY_AGAIN_LATER;
                }
                else {
                    // While the track is not playing yet, the unwritten tail is recorded so the
                    // top of the loop resumes from it, and STARTED is announced only if it is not
                    // already the state.
                    if (AudioTrack.PLAYSTATE_PLAYING != mAudioTrack.getPlayState()) {
                        chunkOffset = mBufferInfo.offset + written;
                        chunkSize = mBufferInfo.size - written;
                        if (mState != RENDER_STATE.STARTED) {
                            notifyOnStateChange(RENDER_STATE.STARTED);
                        }
                    }
                }
            }
            else {
                break;
            }
        }
    }

    long getAudioTimeMs() {
        if (mAudioTrack == null) {
            return -1;
        }
        // Example: 96000 frames played at 48000 Hz gives 96000 * 1000 / 48000 = 2000 ms. The 1000L
        // keeps the product in long arithmetic.
        return mAudioTrack.getPlaybackHeadPosition() * 1000L / mSampleRate;
    }
}
