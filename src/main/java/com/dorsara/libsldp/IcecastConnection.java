/*
 * Plays audio from an ICY-style HTTP audio stream. On connect it sends a GET request that asks for
 * inline metadata and parses the response headers. It then splits the body into audio bytes and
 * metadata blocks. The audio collects in a frame buffer, where MP3 or ADTS AAC frames are found by
 * sync word, checked against the header that follows, and written to a single audio StreamBuffer.
 * Their timestamps come from a running frame count. The state goes from INITIAL to GET_URL on
 * connect, to PLAY on a 200 response, and to CLOSED on close; bytes received in any other state
 * are dropped.
 */
package com.dorsara.libsldp;

import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONException;

class IcecastConnection extends TcpConnection {
    private static final String TAG = "IcecastConnection";
    private static final int TIMESCALE = 1000;
    /**
     * Chooses how onRecv treats incoming bytes; close() sets CLOSED, so later closes do nothing.
     */
    private CONNECTION_STATE mState = CONNECTION_STATE.INITIAL;
    /**
     * Sent with the DISCONNECTED notice in close(); only a non-200 response changes it from
     * CONN_FAIL, to HANDSHAKE_FAIL.
     */
    private SldpPlayer.Status mStatus = SldpPlayer.Status.CONN_FAIL;
    private HttpParser mHttpParser = new HttpParser();
    /**
     * Audio bytes with the metadata removed, kept in write mode between receives; processAudio
     * flips it to parse and compacts it afterwards, so an unfinished trailing frame carries over
     * to the next receive.
     */
    private ByteBuffer mFrameBuffer = ByteBuffer.allocate(1024 * 1024);
    private AUDIO_FORMAT mAudioFormat = AUDIO_FORMAT.NONE;
    private String mStream;
    private String mUser;
    private String mPass;
    private StreamBuffer mAudioStream;
    /**
     * Frames written so far; times samples per frame, this gives the stream position used for
     * timestamps.
     */
    private long mFrameCount;
    /**
     * Set by the first confirmed frame; codec parameters are read only from that frame.
     */
    private boolean mInitialized;
    private int mSamplesPerFrame;
    /**
     * Audio bytes left before the next metadata length byte, counted from index 0 of the current
     * receive buffer.
     */
    private int mMetadataPosition;
    private static final int ADTS_HDR_SIZE = 7;
    private static final int ADTS_CRC_SIZE = 2;
    private static final int MP3_HDR_SIZE = 4;
    private enum CONNECTION_STATE {INITIAL, GET_URL, PLAY, CLOSED}
    private enum AUDIO_FORMAT {MP3, AAC, OGG, NONE}

    IcecastConnection(TcpConnection.Config config) throws IOException {
        super(config);
        mStream = config.stream;
        mUser = config.user;
        mPass = config.pass;
    }

    /**
     * Reads by absolute index, so the buffer position is not moved while headers are inspected.
     */
    private int byteAt(int position, int pos) {
        return BitStreamReader.toUnsigned(mFrameBuffer.get(position + pos));
    }

    private void onIcyMeta(byte[] data) {
        ConnectionManager.INSTANCE.onIcyMeta(connectionId_, data);
    }

    /**
     * Accepts an ADTS frame only when its sampling index maps to a known frequency and another
     * sync word starts exactly frameLength bytes later, which rejects false syncs inside payload
     * data. When the following header is not yet fully in the buffer it returns, and compact keeps
     * the frame for the next receive.
     */
    private void processAac() {
        int i = 0;
        // Requires room for a full 9-byte header (with CRC) after i before any header field is
        // read.
        while (i + ADTS_HDR_SIZE + ADTS_CRC_SIZE < mFrameBuffer.limit()) {
            final int syncWord = (byteAt(i, 0) << 4) | (byteAt(i, 1) >> 4);
            if (syncWord == 0xfff) {
                final int protectionAbsent = byteAt(i, 1) & 0x1;
                // The 13-bit length includes the header: bytes 3 to 5 of 0x01, 0x7F, 0xE0 give
                // (1<<11)|(0x7F<<3)|(0xE0>>5) = 2048+1016+7 = 3071.
                final int frameLength = ((byteAt(i, 3) & 0x3) << 11) | (byteAt(i, 4) << 3) | (byteAt(i, 5) >> 5);
                final int srateIdx = (byteAt(i, 2) >> 2) & 0xf;
                if (CodecData.AAC_FREQUENCIES_MAP.get(srateIdx) != null) {
                    // protection_absent set to 1 means there is no CRC, so the header is 7 bytes;
                    // otherwise it is 9.
                    final int adtsHdrSize = protectionAbsent == 1 ? ADTS_HDR_SIZE : ADTS_HDR_SIZE + ADTS_CRC_SIZE;
                    final int payloadSize = frameLength - adtsHdrSize;
                    int next = i + frameLength;
                    if (payloadSize > 0 && next + adtsHdrSize >= mFrameBuffer.limit()) {
                        return;
                    }
                    if (payloadSize > 0 && ((byteAt(next, 0) << 4) | (byteAt(next, 1) >> 4)) == 0xfff) {
                        if (!mInitialized) {
                            // ADTS stores the object type minus one, so adding 1 gives the
                            // AudioSpecificConfig object type (header value 1 becomes 2).
                            int profile = ((byteAt(i, 2) >> 6) & 0x3) + 1;
                            int channel = ((byteAt(i, 2) & 0x1) << 2) | (byteAt(i, 3) >> 6);
                            ByteBuffer extradata = ByteBuffer.allocate(2);
                            // Packs a two-byte AudioSpecificConfig of 5 bits object type, 4 bits
                            // frequency index and 4 bits channel configuration: profile 2, index 4
                            // and channel 2 give 0x12 and 0x10.
                            extradata.put(0, (byte)((profile << 3) | (srateIdx >> 1)));
                            extradata.put(1, (byte)(((srateIdx & 1) << 7) | (channel << 3)));
                            mAudioStream.setExtradata("audio/mp4a-latm", extradata.array());
                            Log.v(TAG, String.format("aac header; offset=%d, protectionAbsent=%d, profile=%d"
                                    + ", srate=%d, channel=%d, frameLength=%d",
                                    i, protectionAbsent, profile, srateIdx, channel, frameLength));
                            mSamplesPerFrame = 1024;
                            mInitialized = true;
                        }
                        ((Buffer) mFrameBuffer).position(i + adtsHdrSize);
                        byte[] buffer = new byte[payloadSize];
                        mFrameBuffer.get(buffer);
                        // mFrameCount is still the count before this frame, so the first frame
                        // gets timestamp 0.
                        long timestamp = timestamp(CodecData.AAC_FREQUENCIES_MAP.get(srateIdx));
                        mAudioStream.writeAacFrame(timestamp, 0, buffer);
                        ++mFrameCount;
                        i = next;
                        ((Buffer) mFrameBuffer).position(next);
                        continue;
                    }
                }
            }
            // Not a confirmed frame start, so the scan moves on by one byte.
            i++;
        }
    }

    /**
     * Any format other than MP3 or AAC (OGG or an unrecognised content type) has its bytes
     * discarded by moving the position to the limit before compact.
     */
    private void processAudio() {
        ((Buffer) mFrameBuffer).flip();
        if (mAudioFormat == AUDIO_FORMAT.MP3) {
            processMpeg();
        } else if (mAudioFormat == AUDIO_FORMAT.AAC) {
            processAac();
        } else {
            ((Buffer) mFrameBuffer).position(mFrameBuffer.limit());
        }
        mFrameBuffer.compact();
    }

    /**
     * In the ICY layout, every metadata-interval bytes of audio are followed by one length byte
     * and length×16 bytes of text. Example: interval 16000, a 4096-byte receive and
     * mMetadataPosition 1000. The first 1000 bytes go to the frame buffer, a length byte of 2
     * takes 32 bytes of metadata, and the position resets to 16000. The other 3063 bytes move to
     * index 0, and the next pass copies them all, leaving 12937.
     */
    private void processIcecastStream(ByteBuffer buffer) {
        do {
            // No length byte falls inside this buffer: all of it is audio, and the countdown drops
            // by its size.
            if (buffer.limit() <= mMetadataPosition) {
                mMetadataPosition -= buffer.limit();
                mFrameBuffer.put(buffer.array(), 0, buffer.limit());
                ((Buffer) buffer).position(buffer.limit());
                break;
            }
            // metadata length byte counts 16-byte blocks
            final int metadataSize = BitStreamReader.toUnsigned(buffer.get(mMetadataPosition)) * 16;
            // The metadata block is not all here yet, so this pass stops without consuming
            // anything.
            if (buffer.limit() < mMetadataPosition + Byte.BYTES + metadataSize) {
                Log.d(TAG, "incomplete metadata");
                break;
            }
            mFrameBuffer.put(buffer.array(), 0, mMetadataPosition);
            ((Buffer) buffer).position(mMetadataPosition + Byte.BYTES);
            // A length byte of 0 means no metadata this interval; only the length byte is skipped.
            if (metadataSize > 0) {
                byte[] metadataArray = new byte[metadataSize];
                buffer.get(metadataArray);
                onIcyMeta(metadataArray);
                ((Buffer) buffer).position(mMetadataPosition + Byte.BYTES + metadataSize);
            }
            mMetadataPosition = mHttpParser.getMetadataInterval();
            // Moves the unread bytes to index 0 and returns to read mode, which keeps
            // mMetadataPosition relative to the buffer start and the array copies starting at 0
            // correct.
            buffer.compact();
            ((Buffer) buffer).flip();
        } while (true);
    }

    /**
     * Looks for the 11-bit MPEG audio sync and decodes version, layer, sample-rate index, bitrate
     * index and padding. It accepts a frame only when another sync follows at the computed length,
     * and writes the whole frame, 4-byte header included.
     */
    private void processMpeg() {
        int i = 0;
        while (i + MP3_HDR_SIZE < mFrameBuffer.limit()) {
            if ((byteAt(i, 0) & 0xff) == 0xff && (byteAt(i, 1) & 0xe0) == 0xe0) {
                // Version bits: 3 is MPEG-1, 2 is MPEG-2, 0 is MPEG-2.5 and 1 is reserved and
                // rejected below.
                final int version_id = (byteAt(i, 1) & 0x18) >> 3;
                // Layer bits 3, 2 and 1 (Layer I, II, III) map through |bits−4| to 1, 2 and 3.
                final int layer_id = Math.abs((((byteAt(i, 1) & 0x6) >> 1) - 4));
                final int srate_id = (byteAt(i, 2) & 0xc) >> 2;
                final int bitrate_idx = (byteAt(i, 2) & 0xf0) >> 4;
                final int padding = (byteAt(i, 2) & 0x2) >> 1;
                int frameLength = -1, srate = -1, bitrate = -1;
                boolean isSupported = false;
                // Rejects reserved version 1, reserved sample-rate index 3, and bitrate indices 0
                // (free format) and 15.
                if (version_id != 1 && layer_id > 0 && srate_id < 3 && bitrate_idx != 0xf && bitrate_idx != 0) {
                    srate = CodecData.MPEG_SAMPLE_RATES[version_id][srate_id];
                    if ((version_id & 1) == 1) {
                        bitrate = CodecData.MPEG_BIT_RATES[bitrate_idx][layer_id - 1];
                    } else {
                        bitrate = CodecData.MPEG_BIT_RATES[bitrate_idx][3 + ((layer_id & 0x2) >> 1)];
                    }
                    // frame length in bytes depends on layer and version
                    if (layer_id == 1) {
                        frameLength = 4 * ((12000 * bitrate / srate) + padding);
                    } else if (layer_id == 3 && (version_id == 0x0 || version_id == 0x2)) {
                        // MPEG-2 and 2.5 Layer III frames hold half as many samples, hence 72000
                        // in place of 144000.
                        frameLength = ((72000 * bitrate) / srate) + padding;
                    } else {
                        // Example: bitrate 128 at 44100 Hz with no padding gives 144000×128/44100
                        // = 417 bytes.
                        frameLength = ((144000 * bitrate) / srate) + padding;
                    }
                    isSupported = true;
                }
                if (isSupported) {
                    int next = i + frameLength; // next syncword position
                    // The next header is incomplete, so it stops, and compact keeps this frame for
                    // the next receive.
                    if (next + MP3_HDR_SIZE >= mFrameBuffer.limit()) {
                        return;
                    }
                    isSupported = ((byteAt(next, 0) & 0xff) == 0xff && (byteAt(next, 1) & 0xe0) == 0xe0);
                    if (isSupported) {
                        if (!mInitialized) {
                            Log.v(TAG, String.format("version=%d, layer=%d, sampleRate=%d"
                                            + ", bitRate=%d, padding=%d, frameLength=%d",
                                    version_id, layer_id, srate, bitrate,
                                    padding, frameLength));
                            mSamplesPerFrame = CodecData.MPEG_SAMPLE_SIZES[version_id][layer_id];
                            mInitialized = true;
                        }
                        // got frame data
                        ((Buffer) mFrameBuffer).position(i);
                        byte[] buffer = new byte[frameLength];
                        mFrameBuffer.get(buffer);
                        // Example: 1152 samples per frame at 44100 Hz, frame 10 gives
                        // 10×1152×1000/44100 = 261 ms.
                        mAudioStream.writeMp3Frame(timestamp(srate), 0, buffer);
                        ++mFrameCount;
                        i = next;
                        ((Buffer) mFrameBuffer).position(next);
                        continue;
                    }
                }
            }
            i++;
        }
    }

    /**
     * Sends icy-metadata: 1, so the response's metadata interval (read by processIcecastStream)
     * can be non-zero. A Basic Authorization header is added only when both user and password are
     * non-empty. The final blank line ends the header block, and any exception closes the
     * connection.
     */
    private void sendPlayRequest() {
        Log.v(TAG, "sendPlayRequest " + mStream);
        try {
            Append(String.format("GET /%s HTTP/1.1\r\n", mStream));
            Append(String.format("Host: %s:%s\r\n", host_, Integer.toString(port_)));
            Append("icy-metadata: 1\r\n");
            if (mUser != null && mPass != null && mUser.length() > 0 && mPass.length() > 0) {
                final String crd = String.format("%s:%s", mUser, mPass);
                Append(String.format("Authorization: Basic %s\r\n",
                        Base64.encodeToString(crd.getBytes(StandardCharsets.US_ASCII), Base64.NO_WRAP)));
            }
            Append(String.format("User-Agent: %s\r\n", ConnectionManager.INSTANCE.getUserAgent()));
            Send("\r\n");
        } catch (Exception e) {
            e.printStackTrace();
            close();
        }
    }

    private long timestamp(int srate) {
        // Milliseconds since stream start: samples written so far times 1000, over the sample
        // rate, in long arithmetic.
        return ( mFrameCount * mSamplesPerFrame * TIMESCALE) / srate;
    }
    @Override
    synchronized void close() {
        if (mState != CONNECTION_STATE.CLOSED) {
            mState = CONNECTION_STATE.CLOSED;
            super.close();
            notifyOnStateChange(SldpPlayer.ConnectionState.DISCONNECTED, mStatus);
        }
    }
    @Override
    StreamBuffer getStreamByStreamId(int streamId) {
        StreamBuffer streamByStreamId = null;
        Log.d(TAG, String.format("getStreamByStreamId %d %d", connectionId_, streamId));
        if (mAudioStream != null && mAudioStream.getStreamId() == streamId) {
            streamByStreamId = mAudioStream;
        }
        return streamByStreamId;
    }
    @Override
    Collection<StreamBuffer> getStreamInfo() {
        // Returns null, not an empty collection, until a 200 response has created the audio
        // stream.
        Collection<StreamBuffer> streamInfo = null;
        if (mAudioStream != null) {
            streamInfo = new ArrayList<>();
            streamInfo.add(mAudioStream);
        }
        return streamInfo;
    }
    @Override
    void onConnect() {
        Log.v(TAG, "onConnect");
        // Moves to GET_URL before the request goes out, so the reply is parsed as HTTP headers.
        notifyOnStateChange(SldpPlayer.ConnectionState.CONNECTED, SldpPlayer.Status.SUCCESS);
        mState = CONNECTION_STATE.GET_URL;
        sendPlayRequest();
    }

    @Override
    void onRecv(ByteBuffer recv) {
        switch (mState) {
            case GET_URL:
                // A negative result is a parse error; headers may span several receives, so
                // nothing is acted on until getComplete is true.
                int consumed = mHttpParser.parse(recv.array(), recv.limit());
                if (consumed >= 0) {
                    if (mHttpParser.getComplete()) {
                        if (mHttpParser.getStatusCode() == 200) {
                            mMetadataPosition = mHttpParser.getMetadataInterval();
                            ((Buffer) recv).position(consumed);
                            // Other content types leave the format NONE, and processAudio then
                            // drops the audio.
                            if (mHttpParser.getContentType().equalsIgnoreCase("audio/mpeg")) {
                                mAudioFormat = AUDIO_FORMAT.MP3;
                            } else if (mHttpParser.getContentType().equalsIgnoreCase("audio/aac") ||
                                    mHttpParser.getContentType().equalsIgnoreCase("audio/aacp")) {
                                mAudioFormat = AUDIO_FORMAT.AAC;
                            }
                            // The stream is created only once, with id 0 and a millisecond
                            // timescale matching timestamp().
                            if (mAudioStream == null) {
                                mAudioStream = StreamBuffer.createAudioBuffer();
                                mAudioStream.setConnectionId(connectionId_);
                                mAudioStream.setStreamId(0);
                                mAudioStream.setTimescale(TIMESCALE);
                                mAudioStream.setState(StreamBuffer.STATE.PLAY);
                                mAudioStream.setStream(mStream);
                            }
                            onStreamInfoReceived();
                            mState = CONNECTION_STATE.PLAY;
                        } else {
                            mStatus = SldpPlayer.Status.HANDSHAKE_FAIL;
                            try {
                                mInfo.put("statusCode", mHttpParser.getStatusCode());
                                mInfo.put("statusText", mHttpParser.getStatusText());
                            } catch (JSONException e) {
                            }
                            close();
                        }
                    }
                } else {
                    Log.e(TAG, "failed to parse play response");
                    close();
                }
                break;
            case PLAY:
                // An interval of 0 or less means the server sent no metadata, so every byte is
                // audio.
                if (mHttpParser.getMetadataInterval() <= 0) {
                    mFrameBuffer.put(recv.array(), 0, recv.limit());
                    ((Buffer) recv).position(recv.limit());
                } else {
                    processIcecastStream(recv);
                }
                processAudio();
                break;
            // INITIAL and CLOSED drop whatever arrives.
            default:
                ((Buffer) recv).position(recv.limit());
                break;
        }
    }
}
