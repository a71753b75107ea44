package com.dorsara.libsldp;

import android.util.Log;

import java.io.ByteArrayOutputStream;

import java.util.Map;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Compressed frames of one stream (a video variant or an audio track) between the connection that
 * writes them and the renderer that reads them. Frames get consecutive message indexes; the
 * renderer asks for the frame at or after an index and hands back each frame it consumed, which
 * drops it. The buffer also carries the stream's description (type, id, name, size, bandwidth,
 * codec data) and tells the connection's StreamListener when it becomes ready.
 */
class StreamBuffer {
    private static final String TAG = "StreamBuffer";
    /**
     * Frames nobody consumes (a stream that is not rendered) are kept for this long at most.
     */
    private static final long MAX_BUFFERED_MS = 30_000;

    enum STATE {
        PLAY, // frames are accepted
        STOP, // frames are dropped
    }

    private final SldpPlayer.StreamType mType;
    private final ConcurrentSkipListMap<Long, BufferItem> mItems = new ConcurrentSkipListMap<>();
    private final Metrics mMetrics = new Metrics(this);
    private int mConnectionId;
    private int mStreamId;
    private int mTimescale = 1000;
    private int mBandwidth;
    private String mStream = "";
    private SldpPlayer.Size mSize;
    private String mMimeType;
    private volatile CodecData mCodecData;
    private volatile STATE mState = STATE.STOP;
    private long mNextMessageIndex;
    private boolean mReadyNotified;
    private long mAnchorMediaUs = -1;
    private long mAnchorRealTimeUs;

    private StreamBuffer(SldpPlayer.StreamType type) {
        mType = type;
    }

    static StreamBuffer createAudioBuffer() {
        return new StreamBuffer(SldpPlayer.StreamType.AUDIO);
    }

    static StreamBuffer createVideoBuffer() {
        return new StreamBuffer(SldpPlayer.StreamType.VIDEO);
    }

    /**
     * A buffer that only carries a size and a bandwidth, to search the sorted variant sets.
     */
    static StreamBuffer createFakeBuffer(int width, int height, int bandwidth) {
        StreamBuffer buffer = new StreamBuffer(SldpPlayer.StreamType.UNKNOWN);
        buffer.mSize = new SldpPlayer.Size(width, height);
        buffer.mBandwidth = bandwidth;
        return buffer;
    }

    SldpPlayer.StreamType getType() {
        return mType;
    }

    int getConnectionId() {
        return mConnectionId;
    }

    void setConnectionId(int connectionId) {
        mConnectionId = connectionId;
    }

    int getStreamId() {
        return mStreamId;
    }

    void setStreamId(int streamId) {
        mStreamId = streamId;
    }

    /**
     * Ticks per second of the timestamps written, e.g. 1000 for milliseconds.
     */
    void setTimescale(int timescale) {
        mTimescale = timescale;
    }

    /**
     * Stream name, e.g. "live/stream" or a variant's name.
     */
    String getStream() {
        return mStream;
    }

    void setStream(String stream) {
        mStream = stream;
    }

    SldpPlayer.Size getSize() {
        return mSize;
    }

    void setSize(SldpPlayer.Size size) {
        mSize = size;
    }

    int getBandwidth() {
        return mBandwidth;
    }

    STATE getState() {
        return mState;
    }

    void setState(STATE state) {
        mState = state;
    }

    CodecData getCodecData() {
        return mCodecData;
    }

    void setCodecData(CodecData codecData) {
        mCodecData = codecData;
        if (codecData != null) {
            mMimeType = codecData.getMimeType();
        }
    }

    /**
     * MIME type of the codec, or null while it is not known.
     */
    String getMimeType() {
        return mMimeType;
    }

    /**
     * Takes the codec's sequence header (see CodecData.parseSeqHeader). A video stream without a
     * size takes the one from the header.
     */
    void setExtradata(String mimeType, byte[] extradata) {
        mMimeType = mimeType;
        CodecData codecData = CodecData.parseSeqHeader(mimeType, extradata);
        if (codecData == null) {
            Log.e(TAG, "can't parse sequence header of " + mStream + " " + mimeType);
            return;
        }
        setCodecData(codecData);
        if (mType == SldpPlayer.StreamType.VIDEO && (mSize == null || mSize.width <= 0 || mSize.height <= 0)) {
            mSize = new SldpPlayer.Size(codecData.getWidth(), codecData.getHeight());
        }
    }

    Metrics metrics() {
        return mMetrics;
    }

    /**
     * Raw AAC frame (no ADTS header); needs codec data from setExtradata.
     */
    void writeAacFrame(long ts, int compositionOffset, byte[] data) {
        addItem(ts, compositionOffset, data, true);
    }

    /**
     * MPEG audio frame with its header; the first one gives the codec data.
     */
    void writeMp3Frame(long ts, int compositionOffset, byte[] data) {
        if (mCodecData == null) {
            setCodecData(CodecData.newMpegAudio(data));
        }
        addItem(ts, compositionOffset, data, true);
    }

    void writeAC3Frame(long ts, int compositionOffset, byte[] data) {
        addItem(ts, compositionOffset, data, true);
    }

    void writeEAC3Frame(long ts, int compositionOffset, byte[] data) {
        addItem(ts, compositionOffset, data, true);
    }

    /**
     * Opus packet; without other codec data the stream is taken as stereo.
     */
    void writeOpusFrame(long ts, int compositionOffset, byte[] data) {
        if (mCodecData == null) {
            setCodecData(CodecData.newOpus(2));
        }
        addItem(ts, compositionOffset, data, true);
    }

    /**
     * AVC or HEVC access unit, either as Annex B byte stream or with NAL length prefixes (as RTMP
     * carries it), which are replaced by start codes for the decoder.
     */
    void writeAvcFrame(long ts, int compositionOffset, byte[] data, boolean keyFrame) {
        final CodecData codecData = mCodecData;
        if (codecData != null && !CodecData.isAnnexB(data)) {
            data = lengthPrefixedToAnnexB(data, codecData.getNalLengthSize());
            if (data == null) {
                Log.w(TAG, "malformed frame dropped; stream=" + mStream);
                return;
            }
        }
        addItem(ts, compositionOffset, data, keyFrame);
    }

    /**
     * Replaces each NAL length field (1..4 bytes, big-endian) by a four byte start code. Returns
     * null when a length runs past the end.
     */
    static byte[] lengthPrefixedToAnnexB(byte[] data, int lengthSize) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 16);
        int pos = 0;
        while (pos + lengthSize <= data.length) {
            int length = 0;
            for (int i = 0; i < lengthSize; i++) {
                length = (length << 8) | (data[pos + i] & 0xff);
            }
            pos += lengthSize;
            if (length < 0 || pos + length > data.length) {
                return null;
            }
            out.write(CodecData.NAL_SEPARATOR, 0, CodecData.NAL_SEPARATOR.length);
            out.write(data, pos, length);
            pos += length;
        }
        return pos == data.length ? out.toByteArray() : null;
    }

    /**
     * A video stream starts with a key frame: frames before the first one are dropped, as are all
     * frames while the buffer is stopped or has no codec data.
     */
    private void addItem(long dts, int compositionOffset, byte[] data, boolean keyFrame) {
        final BufferItem item;
        final boolean notifyReady;
        synchronized (this) {
            if (mState != STATE.PLAY || mCodecData == null) {
                return;
            }
            if (mType == SldpPlayer.StreamType.VIDEO && mItems.isEmpty() && !mReadyNotified && !keyFrame) {
                return;
            }
            item = new BufferItem(mNextMessageIndex++,
                    new Timestamp(dts, dts + compositionOffset, mTimescale), data, keyFrame);
            mItems.put(item.getMessageIndex(), item);
            if (mAnchorMediaUs == -1) {
                mAnchorMediaUs = item.ts().dtsUs();
                mAnchorRealTimeUs = System.currentTimeMillis() * 1000;
            }
            // drop what nobody consumed in time
            while (mItems.size() > 1
                    && item.ts().dtsMs() - mItems.firstEntry().getValue().ts().dtsMs() > MAX_BUFFERED_MS) {
                mItems.pollFirstEntry();
            }
            notifyReady = !mReadyNotified;
            mReadyNotified = true;
        }
        mMetrics.onProduced(item);
        if (notifyReady) {
            Log.d(TAG, "buffer ready; stream=" + mStream + " type=" + mType);
            StreamListener listener = ConnectionManager.INSTANCE.getStreamListener(mConnectionId);
            if (listener != null) {
                listener.onBufferReady(this);
            }
        }
    }

    /**
     * The frame with the given message index or, if it is gone, the next one after it; null when
     * there is none yet.
     */
    BufferItem getItem(long messageIndex) {
        Map.Entry<Long, BufferItem> entry = mItems.ceilingEntry(messageIndex);
        return entry != null ? entry.getValue() : null;
    }

    /**
     * Time of the oldest buffered frame (zero when empty).
     */
    Timestamp startTs() {
        Map.Entry<Long, BufferItem> entry = mItems.firstEntry();
        return entry != null ? entry.getValue().ts() : new Timestamp(0, 0, mTimescale);
    }

    /**
     * Time of the newest buffered frame (zero when empty).
     */
    Timestamp endTs() {
        Map.Entry<Long, BufferItem> entry = mItems.lastEntry();
        return entry != null ? entry.getValue().ts() : new Timestamp(0, 0, mTimescale);
    }

    /**
     * The renderer has passed the frame to its decoder: it and every older frame are dropped.
     */
    void onConsumed(BufferItem item) {
        mMetrics.onConsumed(item);
        ConcurrentNavigableMap<Long, BufferItem> consumed = mItems.headMap(item.getMessageIndex(), true);
        consumed.clear();
    }

    /**
     * Seconds until the frame at mediaTimeUs is due: positive when it is early, negative when it
     * is late; 0 before any anchor exists.
     */
    synchronized double getDeviationForPlayTime(long mediaTimeUs) {
        if (mAnchorMediaUs == -1) {
            return 0.0;
        }
        final long dueUs = mAnchorRealTimeUs + (mediaTimeUs - mAnchorMediaUs);
        return (dueUs - System.currentTimeMillis() * 1000) / 1_000_000.0;
    }

    /**
     * Stops taking frames and drops the buffered ones. The connection stops the stream within
     * about a second and reports onBufferRelease.
     */
    void cancel() {
        Log.d(TAG, "cancel " + mStream);
        ConnectionManager.INSTANCE.cancelStream(mConnectionId, mStreamId);
    }

    /**
     * Drops all frames; the next frame written makes the buffer ready again.
     */
    synchronized void reset() {
        mItems.clear();
        mReadyNotified = false;
        mAnchorMediaUs = -1;
    }

    void signalStarvation() {
        StreamListener listener = ConnectionManager.INSTANCE.getStreamListener(mConnectionId);
        if (listener != null) {
            listener.onStarvation(this);
        }
    }
}
