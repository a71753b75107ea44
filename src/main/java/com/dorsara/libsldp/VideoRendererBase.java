/*
 * Runs on its own thread, pulling compressed video frames from a StreamBuffer, feeding them into a
 * MediaCodec decoder that renders to a Surface, and leaving output draining and metrics to
 * subclasses. The setters must run before prepare(), which builds the format and starts the
 * decoder, and prepare() must run before the thread starts. run() then loops through drain, fetch
 * and queue until it is interrupted or fails, and calls release() on the way out. switchTo()
 * schedules a change of stream. The change is applied at the frame whose pts equals the next
 * buffer's start, and it needs adaptive playback. State changes are posted to the listener's
 * handler.
 */
package com.dorsara.libsldp;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

abstract class VideoRendererBase extends Thread {
	private static final String TAG = "VideoRendererBase";
	final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
	MediaCodec mDecoder;
	StreamBuffer mStreamBuffer;
	/**
	 * Frame waiting for a free input buffer; null means a new frame must be fetched.
	 */
	BufferItem mCurrentItem;
	/**
	 * Index of the next message to request from mStreamBuffer; it becomes the fetched item's own
	 * index plus one, so gaps are skipped, and it is reset to 0 on a switch.
	 */
	private long mMessageIndex;
	private Surface mSurface;
	private CodecData mCodecData;
	private StreamBuffer mNextBuffer;
	/**
	 * Default maximum of 3840x2160; prepare() raises it to the stream size if the stream is
	 * larger.
	 */
	private int mMaxWidth = 3840;
	private int mMaxHeight = 2160;
	private RendererListener mListener;
	private boolean mAdaptive;

	abstract void drainDecoder();

	abstract void calculateMetrics();

	boolean isAdaptive() {
		return mAdaptive;
	}

	/**
	 * Posting to the listener's handler runs the callback on that handler's thread rather than the
	 * renderer thread; the event is dropped if there is no listener or handler.
	 */
	void notifyOnStateChange(final RENDER_STATE state) {
		Log.d(TAG, String.format("onVideoRenderStateChanged: state=%s", state));
		if (mListener == null) {
			return;
		}

		Handler handler = mListener.getHandler();
		if (handler == null) {
			return;
		}
		handler.post(() -> mListener.onVideoRenderStateChanged(state));
	}

	void prepare() throws IOException {
		// The decoder is configured for the largest expected size, so later streams up to this
		// size can be decoded; for example, a 4096x2160 stream raises the width to 4096 and leaves
		// the height at 2160.
		if (mMaxWidth < mCodecData.getWidth()) {
			mMaxWidth = mCodecData.getWidth();
		}
		if (mMaxHeight < mCodecData.getHeight()) {
			mMaxHeight = mCodecData.getHeight();
		}

		MediaFormat format = MediaFormat.createVideoFormat(mCodecData.getMimeType(), mMaxWidth, mMaxHeight);
		mCodecData.fillMediaFormat(format);
		format.setInteger(MediaFormat.KEY_MAX_WIDTH, mMaxWidth);
		format.setInteger(MediaFormat.KEY_MAX_HEIGHT, mMaxHeight);
		format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, CodecData.getMaxInputSize(mCodecData.getMimeType(), mMaxWidth, mMaxHeight));

		Log.d(TAG, "Expect max video: " + new SldpPlayer.Size(mMaxWidth, mMaxHeight).toString());
		Log.d(TAG, format.toString());

		MediaCodecList codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
		String decoderName = codecList.findDecoderForFormat(format);
		if (decoderName == null) {
			Log.w(TAG, "Can't findDecoderForFormat " + format.toString());
			// Falls back to the default decoder for the MIME type when no listed decoder matches
			// the full format.
			mDecoder = MediaCodec.createDecoderByType(mCodecData.getMimeType());
		} else {
			mDecoder = MediaCodec.createByCodecName(decoderName);
		}

		// get capabilities
		try {
			MediaCodecInfo.CodecCapabilities capabilitiesForType = mDecoder.getCodecInfo().getCapabilitiesForType(mCodecData.getMimeType());
			mAdaptive = capabilitiesForType.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_AdaptivePlayback);
			Log.d(TAG,"FEATURE_AdaptivePlayback:" + mAdaptive);
			Log.d(TAG,"FEATURE_TunneledPlayback:" + capabilitiesForType.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_TunneledPlayback));
		} catch (Exception e) {
			Log.e(TAG, "Failed to query capabilities for codec");
		}

		mDecoder.configure(format, mSurface, null, 0);
		mDecoder.start();
	}

	void release() {
		cancelSwitch();

		if (mDecoder != null)
			mDecoder.release();

		if (null != mStreamBuffer) {
			mStreamBuffer.cancel();
		}
	}

	@Override
	public void run() {
		notifyOnStateChange(RENDER_STATE.STARTED);

		try {
			while (!isInterrupted()) {
				// Output is drained before each input attempt so the decoder frees buffers and
				// input dequeues don't stall.
				drainDecoder();

				getCompressedFrame();

				if (mCurrentItem == null) {
					TimeUnit.MILLISECONDS.sleep(1);
					continue;
				}

				// The timeout is in microseconds; if no buffer is free, mCurrentItem is kept and
				// the same frame is retried on the next pass.
				int inputBufferId = mDecoder.dequeueInputBuffer(100);
				if (inputBufferId < 0) {
					continue;
				}
				ByteBuffer inputBuffer = mDecoder.getInputBuffer(inputBufferId);

				if (null != mNextBuffer) {
					// Once the current pts has passed the next stream's start, the switch can no
					// longer happen at its keyframe; for example, current 5040 against start 5000
					// cancels, while 5000 against 5000 switches below.
					if (mCurrentItem.ts().pts() > mNextBuffer.startTs().pts()) {
						// too late to switch
						Log.d(TAG, "Too late to switch");
						cancelSwitch();
					}
				}

				if (null != mNextBuffer) {
					if (mCurrentItem.ts().pts() == mNextBuffer.startTs().pts()) {
						// change video stream between key-frames
						if (!isAdaptive()) {
							// adaptive playback is not supported
							throw new UnsupportedOperationException();
						}

						// activate next
						Log.d(TAG, "Ready to switch; pts=" + mCurrentItem.ts().ptsMs() + "; next pts=" + mNextBuffer.startTs().ptsMs());
						// On a switch, the pending old-stream frame is dropped and replaced by the
						// next buffer's first item, and the new codec data is written into the
						// same input buffer ahead of it.
						BufferItem next = mNextBuffer.getItem(0);

						if (null != next && next.ts().equals(mNextBuffer.startTs())) {
							mStreamBuffer.cancel();
							mCodecData = mNextBuffer.getCodecData();
							mStreamBuffer = mNextBuffer;
							mNextBuffer = null;
							mCurrentItem = null;
							mMessageIndex = 0;
							getCompressedFrame();
							Log.d(TAG, "Send switch keyframe; pts=" + mCurrentItem.ts().ptsMs());
							writeCodecData(inputBuffer);
						} else {
							Log.d(TAG, "Can't switch to initial frame");
							cancelSwitch();
						}
					}
				}

				// Write bytes to inputBuffer
				queueInputBuffer(inputBuffer, inputBufferId);

			}
		} catch (IllegalStateException | UnsupportedOperationException ex) {
			// Codec state errors and unsupported switches end the loop and report FAILED;
			// interruption restores the flag; release() runs after both paths and after a normal
			// exit.
			Log.e(TAG, Log.getStackTraceString(ex));
			notifyOnStateChange(RENDER_STATE.FAILED);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}

		release();
	}

	void setStreamBuffer(StreamBuffer streamBuffer) {
		mStreamBuffer = streamBuffer;
	}

	void setCodecData(CodecData codecData) {
		mCodecData = codecData;
	}

	void setSurface(Surface surface) {
		mSurface = surface;
	}

	void setListener(RendererListener listener) {
		mListener = listener;
	}

	void setMaxVideoSize(int maxWidth, int maxHeight) {
		mMaxWidth = maxWidth;
		mMaxHeight = maxHeight;
	}

	void switchTo(StreamBuffer next) {
		mNextBuffer = next;
	}

	private void cancelSwitch() {
		if (null != mNextBuffer) {
			mNextBuffer.cancel();
			mNextBuffer = null;
		}
	}

	private void getCompressedFrame() {
		// Fetches only when no frame is pending; if getItem returns null, the index stays
		// unchanged and the same index is requested again.
		if (mCurrentItem == null) {
			mCurrentItem = mStreamBuffer.getItem(mMessageIndex);
			if (null != mCurrentItem) {
				mMessageIndex = mCurrentItem.getMessageIndex() + 1;
			}
		}
	}

	private void queueInputBuffer(ByteBuffer inputBuffer, int inputBufferId) {
		// Appends after any codec data already written by writeCodecData; flip() sets the limit to
		// the bytes written, so the queued size covers codec data plus frame.
		inputBuffer.put(mCurrentItem.getData());
		inputBuffer.flip();

		// Enqueue a decode operation with the input buffer
		mDecoder.queueInputBuffer(inputBufferId, 0, inputBuffer.remaining(), mCurrentItem.ts().ptsUs(), 0);

		// Must run before mCurrentItem is cleared, because subclasses read the current item.
		calculateMetrics();
		mCurrentItem = null;
	}

	private void writeCodecData(ByteBuffer inputBuffer) {
		// Uses the new stream's MIME type after the swap in run(); AVC gets a NAL_SEPARATOR before
		// each of SPS and PPS, HEVC parameter sets are written as returned, and other types write
		// nothing.
		if (MediaFormat.MIMETYPE_VIDEO_AVC.equals(mStreamBuffer.getMimeType())) {
			inputBuffer.put(CodecData.NAL_SEPARATOR);
			inputBuffer.put(mCodecData.getSps());

			inputBuffer.put(CodecData.NAL_SEPARATOR);
			inputBuffer.put(mCodecData.getPps());
		} else if (MediaFormat.MIMETYPE_VIDEO_HEVC.equals(mStreamBuffer.getMimeType())) {
			inputBuffer.put(mCodecData.getVps());
			inputBuffer.put(mCodecData.getSps());
			inputBuffer.put(mCodecData.getPps());
		}
	}
}
