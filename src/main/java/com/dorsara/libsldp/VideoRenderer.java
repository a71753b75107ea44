/*
 * Collects decoded frames from the codec into a queue supplied by setVideoOut, which must be
 * called before draining, and returns each frame to the codec when releaseBuffer is called,
 * rendered or dropped. The timestamp of the last released frame is kept so calculateMetrics can
 * report how far the current stream item is ahead of it.
 */
package com.dorsara.libsldp;

import android.media.MediaCodec;
import android.util.Log;

import java.util.Queue;

class VideoRenderer extends VideoRendererBase {
    private static final String TAG = "VideoRenderer";
    private Timestamp mLastRenderedFrameTs = new Timestamp();
    private Queue<RenderItem> mAvailableVideoBuffers;

    // Decoder
    @Override
    void drainDecoder() {
        // Repeats until the codec reports a negative code other than a format change; the zero
        // timeout means it never waits.
        while(true) {
            int result = mDecoder.dequeueOutputBuffer(mBufferInfo,0);
            if(result == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                Log.d(TAG, mDecoder.getOutputFormat().toString());
            } else if(result < 0 ) {
                return;
            } else {
                // Codec-config buffers hold no frame, so they go back to the codec unrendered.
                if((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                    mDecoder.releaseOutputBuffer(result, false);
                    continue;
                }
                RenderItem renderItem = new RenderItem();
                renderItem.index = result;
                // Microseconds to milliseconds, e.g. 33366 becomes 33.
                renderItem.presentationTimeMs = mBufferInfo.presentationTimeUs / 1000;
                mAvailableVideoBuffers.add(renderItem);
            }
        }
    }

    void releaseBuffer(RenderItem renderItem, boolean isBufferRendered) {
            mDecoder.releaseOutputBuffer(renderItem.index, isBufferRendered);
            // Recorded even for dropped frames.
            mLastRenderedFrameTs = new Timestamp(renderItem.presentationTimeMs);
    }

    void setVideoOut(Queue<RenderItem> videoOut) {
        mAvailableVideoBuffers = videoOut;
    }

    @Override
    void release() {
        super.release();
        if (mAvailableVideoBuffers != null)
            mAvailableVideoBuffers.clear();
    }

    // Metrics Events
    @Override
    void calculateMetrics() {
        long decoderBufferLvl = 0;
        Timestamp ts = new Timestamp(mCurrentItem.ts().ptsMs());

        // Stays zero until a frame with a positive timestamp has been released; e.g. 1000 against
        // 880 gives 120.
        if (mLastRenderedFrameTs.dtsMs() > 0)
            decoderBufferLvl = ts.dtsMs() - mLastRenderedFrameTs.dtsMs();

        mStreamBuffer.metrics().setDecoderBufferLvl(decoderBufferLvl);
        mStreamBuffer.onConsumed(mCurrentItem);
    }
}
