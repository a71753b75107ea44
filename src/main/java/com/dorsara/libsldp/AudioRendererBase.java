/*
 * Runs an audio decode pipeline on its own thread: it pulls stream items in message-index order
 * from a StreamBuffer, feeds them to a MediaCodec decoder, and leaves draining the decoded output
 * to the subclass's drainDecoder. The setters and prepare must run before the thread starts, since
 * run uses the codec data, stream buffer and decoder they set. Subclasses share mDecoder,
 * mBufferInfo, mAudioTrack and mState, and use createAudioTrack, releaseAudioTrack and
 * notifyOnStateChange to build the output track and report progress to the listener's handler. The
 * loop ends on interrupt or once mState is FAILED, then frees the decoder and cancels the stream
 * buffer.
 */
package com.dorsara.libsldp;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeUnit;

abstract class AudioRendererBase extends Thread {
    private static final String TAG = "AudioRendererBase";
    /**
     * Index of the next message to request from the stream buffer. It moves past every fetched
     * item, including skipped ones.
     */
    private long mMessageIndex;
    private CodecData mCodecData;
    private BufferItem mCurrentItem;
    /**
     * Items whose pts in ms is below this value are dropped. The default of -1 lets every
     * non-negative pts through.
     */
    private long mStartPts  = -1;
    /**
     * Requested track buffering in ms. findMinBufferSizeInBytes caps its effect at 1000.
     */
    private int  mBufferingMs = 1000;
    private int  mUsage;
    private int  mContentType;
    private int  mCapturePolicy;
    private long mConsumedMs;
    private Timestamp mFirstFrameTs;
    /**
     * The run loop reads this to stop on FAILED, and AudioRenderer reads it to avoid repeating
     * STARTED. Only notifyOnStateChange assigns it.
     */
    RENDER_STATE mState = RENDER_STATE.READY;
    private RendererListener mListener;
    private String mErrorMessage = "";
    private StreamBuffer mStreamBuffer;

    AudioTrack mAudioTrack;
    MediaCodec mDecoder;
    /**
     * Reused for every dequeueOutputBuffer call. It holds the offset, size, flags and pts of the
     * last dequeued output buffer.
     */
    final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();

    /**
     * Frees the decoder and cancels the stream buffer, then clears both fields so a second call
     * does nothing.
     */
    private void release() {
        if (mDecoder != null) {
            mDecoder.release();
            mDecoder = null;
        }
        if (mStreamBuffer != null) {
            mStreamBuffer.cancel();
            mStreamBuffer = null;
        }
    }

    abstract void drainDecoder() throws InterruptedException;

    String getErrorMessage() {
        return mErrorMessage;
    }

    /**
     * Example: if the first queued item had pts 5000 ms and the current one has 7500 ms,
     * mConsumedMs becomes 2500. The stream buffer is then told that the item was consumed.
     */
    private void calculateMetrics() {
        if (mFirstFrameTs == null) {
            mFirstFrameTs = new Timestamp(mCurrentItem.ts().ptsMs());
        }
        mConsumedMs = mCurrentItem.ts().ptsMs() - mFirstFrameTs.ptsMs();
        mStreamBuffer.onConsumed(mCurrentItem);
    }

    AudioTrack getAudioTrack() {
        return mAudioTrack;
    }

    /**
     * Runs once, before the first stream item, when the MIME type is Opus. Each parameter is a
     * zero long packed into 8 bytes in native byte order and queued as codec config.
     */
    private void putOpusConfig() {
        // csd-1 parameter of OggOpus format
        byte[] csd1 = ByteBuffer
                .allocate(8)
                .order(ByteOrder.nativeOrder())
                .putLong(0)
                .array();
        queueInputBuffer(csd1, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);

        // csd-2 parameter of OggOpus format
        byte[] csd2 = ByteBuffer
                .allocate(8)
                .order(ByteOrder.nativeOrder())
                .putLong(0)
                .array();
        queueInputBuffer(csd2, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
    }

    /**
     * Builds the track through the builder path. Illegal-argument and unsupported-operation
     * failures become a null result with mErrorMessage set, so callers only need a null check.
     */
    AudioTrack createAudioTrack(MediaFormat format) {
        AudioTrack audioTrack = null;
        try {
            audioTrack = createAudioTrackV23(format);
        }
        catch (IllegalArgumentException | UnsupportedOperationException exception) {
            Log.e(TAG, Log.getStackTraceString(exception));
            mErrorMessage = exception.getMessage();
        }
        return audioTrack;
    }

    /**
     * The listener callback runs on the listener's handler. mState is set only after posting, so
     * with no listener or no handler the state stays unchanged, and a FAILED notice then does not
     * stop the run loop.
     */
    void notifyOnStateChange(RENDER_STATE newState) {
        Log.d(TAG, String.format("onAudioRenderStateChanged: state=%s", newState));
        if (mListener == null) {
            return;
        }
        Handler handler = mListener.getHandler();
        if (handler == null) {
            return;
        }
        handler.post(() -> mListener.onAudioRenderStateChanged(newState));
        mState = newState;
    }

    private AudioTrack createAudioTrackV16(MediaFormat format) throws IllegalArgumentException {
        int channelMask = channelCountToMask(format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        @SuppressWarnings("deprecation") AudioTrack audioTrack = new AudioTrack(
                AudioManager.STREAM_MUSIC,
                sampleRate,
                channelMask,
                AudioFormat.ENCODING_PCM_16BIT,
                findMinBufferSizeInBytes(format, mBufferingMs),
                AudioTrack.MODE_STREAM
                );

        return audioTrack;
    }

    private AudioTrack createAudioTrackV23(MediaFormat format) throws
            IllegalArgumentException,
            UnsupportedOperationException
    {
        int channelMask = channelCountToMask(
                format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);

        AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder().
                setUsage(mUsage).
                setContentType(mContentType);

        // setAllowedCapturePolicy exists from API 29, the first level above P, so older devices
        // keep the default capture policy.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            attrBuilder = attrBuilder.setAllowedCapturePolicy(mCapturePolicy);
        }

        AudioAttributes attributes = attrBuilder.build();

        AudioFormat audioFormat = new AudioFormat.Builder().
                setEncoding(AudioFormat.ENCODING_PCM_16BIT).
                setSampleRate(sampleRate).
                setChannelMask(channelMask).
                build();

        return new AudioTrack.Builder().
                setAudioAttributes(attributes).
                setAudioFormat(audioFormat).
                setBufferSizeInBytes(findMinBufferSizeInBytes(format, mBufferingMs)).
                build();
    }

    /**
     * Builds the input format from the codec data and asks the regular codec list for a matching
     * decoder, falling back to a decoder chosen by MIME type when none matches. The decoder is
     * configured with no surface, no crypto and no encoder flag, then started.
     */
    void prepare() throws IOException {
        MediaFormat format = MediaFormat.createAudioFormat(
                mCodecData.getMimeType(),
                mCodecData.getSampleRate(), mCodecData.getChannelCount());
        mCodecData.fillMediaFormat(format);

        Log.d(TAG, format.toString());
        MediaCodecList codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        String name = codecList.findDecoderForFormat(format);
        if (name == null) {
            Log.w(TAG, "Can't findDecoderForFormat " + format.toString());
            mDecoder = MediaCodec.createDecoderByType(mCodecData.getMimeType());
        }
        else {
            mDecoder = MediaCodec.createByCodecName(name);
        }
        mDecoder.configure(format, null, null, 0);
        mDecoder.start();
    }

    /**
     * Waits up to 100 µs for a free input buffer and returns the negative result when none is
     * ready, so the caller can retry the same data later. On success the whole array is copied in
     * from offset 0 and queued with the given pts and flags.
     */
    private int queueInputBuffer(byte[] data, long timestampUs, int flags) {

        final int TIMEOUT_US = 100;
        int index = mDecoder.dequeueInputBuffer(TIMEOUT_US);
        if (index < 0) {
            return index;
        }
        ByteBuffer inputBuffer = mDecoder.getInputBuffer(index);

        inputBuffer.put(data);
        ((Buffer) inputBuffer).flip();

        mDecoder.queueInputBuffer(
                index,
                0,
                data.length,
                timestampUs,
                flags);
        return index;
    }

    void releaseAudioTrack() {
        if (mAudioTrack != null) {
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }

    @Override
    public void run() {
        // Opus needs its extra config buffers before any stream data, so this flag makes
        // putOpusConfig run only on the first pass.
        boolean opusInit = MediaFormat.MIMETYPE_AUDIO_OPUS.equals(mCodecData.getMimeType());

        try {
            while (!isInterrupted() && mState != RENDER_STATE.FAILED) {
                if (opusInit) {
                    putOpusConfig();
                    opusInit = false;
                }

                if (mCurrentItem == null) {
                    mCurrentItem = mStreamBuffer.getItem(mMessageIndex);
                }
                // Nothing is buffered at this index yet, so the loop polls again after 1 ms.
                if (mCurrentItem == null) {
                    TimeUnit.MILLISECONDS.sleep(1);
                    continue;
                }

                mMessageIndex = mCurrentItem.getMessageIndex() + 1;

                if (mCurrentItem.ts().ptsMs() < mStartPts) {
                    // skip this chunk and get the next one
                    mCurrentItem = null;
                    continue;
                }

                // process the current chunk and get the next one
                int index = queueInputBuffer(
                        mCurrentItem.getData(),
                        mCurrentItem.ts().ptsUs(),
                        0);

                // No input buffer was free. mCurrentItem is kept, so the same item is queued on
                // the next pass.
                if (index < 0) {
                    continue;
                }
                // Metrics and consumption are recorded only after the item is actually in the
                // decoder, and decoded output is then pulled once per queued item.
                calculateMetrics();
                mCurrentItem = null;

                drainDecoder();
            }
        } catch (IllegalStateException ex) {
            // Codec calls throw IllegalStateException when the codec is in the wrong state. The
            // exception is logged, its message kept as the error message, and the renderer
            // reported as FAILED.
            Log.e(TAG, Log.getStackTraceString(ex));
            mErrorMessage = ex.getMessage();
            notifyOnStateChange(RENDER_STATE.FAILED);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag so the thread stays marked as interrupted after the loop
            // exits.
            Thread.currentThread().interrupt();
        }
        release();
    }

    void setBuffering(int bufMs) { mBufferingMs = bufMs; }

    void setCapturePolicy(int policy) { mCapturePolicy = policy; }

    void setCodecData(CodecData data) { mCodecData = data; }

    void setContentType(int contentType) {
        mContentType = contentType;
    }

    /**
     * Maps 1 to 8 channels onto output masks, building 3, 5 and 7 channels by adding a centre
     * channel to the 2, 4 and 6 channel layouts. Any other count gives -1.
     */
    static int channelCountToMask(int channelCount) {
        switch (channelCount) {
            case 1:
                return AudioFormat.CHANNEL_OUT_MONO;
            case 2:
                return AudioFormat.CHANNEL_OUT_STEREO;
            case 3:
                return AudioFormat.CHANNEL_OUT_STEREO | AudioFormat.CHANNEL_OUT_FRONT_CENTER;
            case 4:
                return AudioFormat.CHANNEL_OUT_QUAD;
            case 5:
                return AudioFormat.CHANNEL_OUT_QUAD | AudioFormat.CHANNEL_OUT_FRONT_CENTER;
            case 6:
                return AudioFormat.CHANNEL_OUT_5POINT1;
            case 7:
                return AudioFormat.CHANNEL_OUT_5POINT1 | AudioFormat.CHANNEL_OUT_BACK_CENTER;
            case 8:
                return AudioFormat.CHANNEL_OUT_7POINT1_SURROUND;
        }
        return -1;
    }

    private static int findMinBufferSizeInBytes(MediaFormat format, int bufMs) {
        int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        int channelMask = channelCountToMask(channels);
        int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int encoding = AudioFormat.ENCODING_PCM_16BIT;

        int minBufferSize = AudioTrack.getMinBufferSize(
                sampleRate,
                channelMask,
                encoding);

        Log.d(TAG, "minBufferSize=" + minBufferSize);

        // buffer holding bufMs of 16-bit audio, capped at one second, rounded up to a multiple of the minimum size
        double bufferSize = sampleRate * 2 * channels;
        double bufferMs = bufMs > 1000 ? 1000.0 : bufMs;
        double wantBufferSize = bufferMs / 1000.0 * bufferSize;

        // Example: 48000 Hz stereo with bufMs 500 gives 192000 bytes per second and wants 96000.
        // If the minimum were 16000, factor is 6 and the result is 16000 + 96000 = 112000. The
        // cast binds before the division, so the division is integer and factor is whole.
        int factor = (int) wantBufferSize / minBufferSize;
        int bufferSizeInBytes = minBufferSize + (minBufferSize * factor);

        Log.d(TAG, "oneSecondBufferSizeInBytes=" + bufferSize);
        Log.d(TAG, "wantBufferSizeInBytes=" + wantBufferSize);
        Log.d(TAG, "cacheFactor=" + factor);
        Log.d(TAG, "bufferSizeInBytes=" + bufferSizeInBytes);

        return bufferSizeInBytes;
    }

    /**
     * Milliseconds of stream pts queued since the first item, as set by calculateMetrics.
     */
    long getConsumedMs() { return mConsumedMs; }

    void setListener(RendererListener renderListener) { mListener = renderListener; }

    /**
     * In milliseconds, compared against each item's ptsMs.
     */
    void setStartPts(long startPts) { mStartPts = startPts; }

    void setStreamBuffer(StreamBuffer streamBuffer) { mStreamBuffer = streamBuffer; }

    void setUsage(int usage) { mUsage = usage; }
}
