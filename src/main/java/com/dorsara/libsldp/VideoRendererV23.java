/*
 * Renders each decoded frame to the surface at its presentation time and tracks how many
 * milliseconds of stream have been fed since the first queued frame.
 */
package com.dorsara.libsldp;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

class VideoRendererV23 extends VideoRendererBase {
	private static final String TAG = "VideoRendererV23";
	private Timestamp mFirstFrameTs;
	private long mConsumedMs;

	@Override
	void drainDecoder() {
		while (true) {
			// A zero timeout keeps draining non-blocking; the loop stops at the first negative
			// status other than a format change.
			int outputBufferId = mDecoder.dequeueOutputBuffer(mBufferInfo, 0);
			if (MediaCodec.INFO_OUTPUT_FORMAT_CHANGED == outputBufferId) {
				// Subsequent data will conform to new format.
				MediaFormat outputFormat = mDecoder.getOutputFormat();
				Log.d(TAG, outputFormat.toString());
				continue;
			}
			if (outputBufferId < 0) {
				break;
			}
			// Codec config output carries no picture, so it is released without rendering.
			if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG)
					== MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
				mDecoder.releaseOutputBuffer(outputBufferId, false);
				continue;
			}

			// The microsecond pts is turned into a nanosecond render timestamp; for example, 33366
			// µs becomes 33366000 ns.
			mDecoder.releaseOutputBuffer(outputBufferId, mBufferInfo.presentationTimeUs * 1000);
		}
	}

	@Override
	void calculateMetrics() {
		// The first queued frame's pts becomes the baseline; for example, a first pts of 1000 ms
		// and a current pts of 4000 ms give 3000 consumed.
		if (mFirstFrameTs == null) {
			mFirstFrameTs = new Timestamp(mCurrentItem.ts().ptsMs());
		}
		mConsumedMs = mCurrentItem.ts().ptsMs() - mFirstFrameTs.ptsMs();
		mStreamBuffer.onConsumed(mCurrentItem);
	}

	long getConsumedMs() {
		return mConsumedMs;
	}
}
