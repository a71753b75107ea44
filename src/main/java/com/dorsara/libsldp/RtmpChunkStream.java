/*
 * Reassembles RTMP messages of one chunk stream from their chunks and acts on each complete
 * message. RtmpConnection calls processChunk again and again on its receive buffer. The header
 * fields kept from the last chunk fill in the compressed headers of later chunks, and payload
 * bytes go into a buffer sized to the whole message until it is full. Complete messages are
 * answered here (chunk size, acknowledgement window, peer bandwidth, ping, abort, command replies)
 * or passed to the RtmpMessageStream found through the connection. Results go back as the RC_
 * bits, and the connection's shared state is read and updated through receiver_.
 */
package com.dorsara.libsldp;

import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * State of one incoming RTMP chunk stream: the last message header (for the compressed chunk
 * header formats 1..3) and the message being assembled from its chunks. Each complete message is
 * handled here (protocol control, user control, commands) or handed to the RtmpMessageStream of
 * its message stream id (audio, video, data).
 *
 * processChunk reports to RtmpConnection with bits:
 * 0x1 more bytes are needed before the chunk header can be read (nothing was consumed),
 * 0x2 the connection must close (0x20 with it: authentication was refused),
 * 0x4 a reply was sent to the server,
 * 0x8 the chunk is complete, the next bytes start a new chunk,
 * 0x10 the server ends the session.
 */
class RtmpChunkStream {
    private static final String TAG = "RtmpChunkStream";

    /**
     * The bits are ORed together: a chunk that completes a ping request returns RC_CHUNK_DONE |
     * RC_REPLY, which is 0xC.
     */
    static final int RC_NEED_MORE = 0x1;
    static final int RC_ERROR = 0x2;
    static final int RC_REPLY = 0x4;
    static final int RC_CHUNK_DONE = 0x8;
    static final int RC_SHUTDOWN = 0x10;
    static final int RC_AUTH = 0x20;

    // message types
    static final int SET_CHUNK_SIZE = 1;
    static final int ABORT = 2;
    static final int ACKNOWLEDGEMENT = 3;
    static final int USER_CONTROL = 4;
    static final int WINDOW_ACK_SIZE = 5;
    static final int SET_PEER_BANDWIDTH = 6;
    static final int AUDIO = 8;
    static final int VIDEO = 9;
    static final int DATA_AMF3 = 15;
    static final int COMMAND_AMF3 = 17;
    static final int DATA_AMF0 = 18;
    static final int COMMAND_AMF0 = 20;
    static final int AGGREGATE = 22;

    // user control events
    private static final int PING_REQUEST = 6;
    /**
     * User control event types, read from the first two bytes of a USER_CONTROL message,
     * big-endian.
     */
    private static final int PING_RESPONSE = 7;

    /**
     * The connection that owns this chunk stream; the incoming chunk size, byte counters, message
     * streams and pending commands are all kept there.
     */
    private final RtmpConnection receiver_;
    private final int chunk_stream_id_;

    // last message header of this chunk stream
    private int timestamp_;
    /**
     * timestamp_delta_ is used again when a type 3 header starts a new message, and
     * extended_timestamp_ tells whether a type 3 chunk carries the 4-byte extended timestamp, as
     * the last full header did.
     */
    private int timestamp_delta_;
    private boolean extended_timestamp_;
    private int message_length_;
    private int message_type_;
    private int message_stream_id_;

    // message being assembled
    private ByteBuffer message_;
    /**
     * message_ is null between messages and is allocated at the full message length, so its
     * position counts the bytes assembled so far; chunk_left_ is what the current chunk still
     * owes, and in_payload_ means that chunk's header is already consumed.
     */
    private int chunk_left_;
    private boolean in_payload_;

    // +1 for a message started and -1 for a message completed by the last processChunk call
    private int message_complete_index_;

    RtmpChunkStream(RtmpConnection receiver, int chunk_stream_id) {
        receiver_ = receiver;
        chunk_stream_id_ = chunk_stream_id;
    }

    /**
     * Change of the number of messages in progress on this chunk stream caused by the last
     * processChunk call: 1 when one started and is not complete yet, -1 when one that started
     * earlier completed, otherwise 0.
     */
    int get_message_complete_index() {
        return message_complete_index_;
    }

    /**
     * Reads one chunk, or the part of its payload that has arrived, from the buffer's position.
     */
    int processChunk(ByteBuffer bb) {
        // Reset on each call so the caller sees only the change this call made.
        message_complete_index_ = 0;
        int rc = 0;
        // start lets the received-byte count include the header bytes consumed below.
        final int start = bb.position();
        if (!in_payload_) {
            final int header = readHeader(bb);
            if (header < 0) {
                return RC_ERROR;
            }
            // Nothing was consumed; the caller has to wait for more bytes before it calls again.
            if (header == 0) {
                return RC_NEED_MORE | RC_CHUNK_DONE;
            }
            ((Buffer) bb).position(start + header);
            if (message_ == null) {
                // first chunk of a message
                message_ = ByteBuffer.allocate(message_length_);
                message_complete_index_ += 1;
            }
            // A chunk carries at most the incoming chunk size, and less at the end of the message:
            // with chunk size 128 and a 300-byte message the chunks carry 128, 128 and 44 bytes.
            chunk_left_ = Math.min(receiver_.get_incomming_chunk_size(), message_.remaining());
            in_payload_ = true;
        }

        // Takes only what has arrived. If 50 of 128 payload bytes are present, chunk_left_ becomes
        // 78, and the next call resumes without reading a header because in_payload_ stays true.
        final int count = Math.min(chunk_left_, bb.remaining());
        for (int i = 0; i < count; i++) {
            message_.put(bb.get());
        }
        chunk_left_ -= count;
        // Header and payload bytes both count towards the connection's received total.
        receiver_.total_received_size_ += bb.position() - start;

        if (chunk_left_ > 0) {
            return rc; // the chunk continues in the next bytes
        }
        in_payload_ = false;
        rc |= RC_CHUNK_DONE;
        // The buffer was allocated at the exact message length, so no space left means the message
        // is complete; message_ is cleared first so the next chunk on this stream starts a new
        // message.
        if (!message_.hasRemaining()) {
            final ByteBuffer message = message_;
            message_ = null;
            message_complete_index_ -= 1;
            rc |= processMessage(message_type_, message_stream_id_, timestamp_, message);
        }
        return rc;
    }

    /**
     * Parses the chunk header at the position without consuming it. Returns its size, 0 when it
     * is not complete yet, -1 when it is malformed.
     */
    private int readHeader(ByteBuffer bb) {
        // Only absolute gets are used, so the position does not move and a partial header can be
        // parsed again once more bytes arrive.
        final int p = bb.position();
        final int available = bb.remaining();
        if (available < 1) {
            return 0;
        }
        // The top two bits of the first byte give the header format and the low six the chunk
        // stream id; ids 0 and 1 mean a 2- or 3-byte basic header. For example, 0x03 is format 0
        // on stream 3: a 1-byte basic header plus an 11-byte message header, 12 bytes in all.
        final int fmt = (bb.get(p) & 0xc0) >> 6;
        final int csid = bb.get(p) & 0x3f;
        final int basic = csid == 0 ? 2 : (csid == 1 ? 3 : 1);
        final int messageHeader = fmt == 0 ? 11 : (fmt == 1 ? 7 : (fmt == 2 ? 3 : 0));
        if (available < basic + messageHeader) {
            return 0;
        }
        final int h = p + basic;
        int size = basic + messageHeader;
        int ts_field = 0;
        if (fmt <= 2) {
            ts_field = u24(bb, h);
        }
        // A timestamp field of 0xffffff announces a 4-byte extended timestamp after the message
        // header; a type 3 header has no such field and follows the flag of the previous header.
        final boolean extended = fmt <= 2 ? ts_field == 0xffffff : extended_timestamp_;
        int extended_ts = 0;
        if (extended) {
            if (available < size + 4) {
                return 0;
            }
            extended_ts = bb.getInt(p + size);
            size += 4;
        }
        final int ts_value = extended ? extended_ts : ts_field;

        // A type 3 header has nothing to inherit while no header field on this stream has been set
        // yet.
        if (fmt == 3 && message_ == null && message_length_ == 0 && message_type_ == 0) {
            Log.e(TAG, "chunk stream " + chunk_stream_id_ + " starts without a full header");
            return -1;
        }
        // Formats 0 to 2 start a new message, so they are refused while a message is half
        // assembled.
        if (fmt != 3 && message_ != null) {
            Log.e(TAG, "chunk stream " + chunk_stream_id_ + ": new message header inside a message");
            return -1;
        }

        // Format 0 sets an absolute timestamp. Formats 1 and 2 add a delta to the previous one;
        // format 1 also replaces length and type, while format 2 keeps them.
        switch (fmt) {
            case 0:
                timestamp_ = ts_value;
                timestamp_delta_ = 0;
                message_length_ = u24(bb, h + 3);
                message_type_ = bb.get(h + 6) & 0xff;
                // The message stream id is the only little-endian field of the header.
                message_stream_id_ = (bb.get(h + 7) & 0xff) | ((bb.get(h + 8) & 0xff) << 8)
                        | ((bb.get(h + 9) & 0xff) << 16) | ((bb.get(h + 10) & 0xff) << 24);
                break;
            case 1:
                timestamp_delta_ = ts_value;
                timestamp_ += timestamp_delta_;
                message_length_ = u24(bb, h + 3);
                message_type_ = bb.get(h + 6) & 0xff;
                break;
            case 2:
                timestamp_delta_ = ts_value;
                timestamp_ += timestamp_delta_;
                break;
            default:
                // a new message with the previous header takes the previous delta again
                if (message_ == null) {
                    timestamp_ += timestamp_delta_;
                }
                break;
        }
        extended_timestamp_ = extended;
        return size;
    }

    /**
     * Big-endian 24-bit read at an absolute index, leaving the position unchanged.
     */
    private static int u24(ByteBuffer bb, int pos) {
        return ((bb.get(pos) & 0xff) << 16) | ((bb.get(pos + 1) & 0xff) << 8) | (bb.get(pos + 2) & 0xff);
    }

    private static int u32(ByteBuffer bb, int pos) {
        // Read in the buffer's default big-endian order, as RTMP control fields are encoded.
        return bb.getInt(pos);
    }

    /**
     * Handles a complete message whose bytes end at its position.
     */
    private int processMessage(int type, int streamId, int timestamp, ByteBuffer message) {
        // The payload length is the position, because the message was filled with relative puts.
        final int length = message.position();
        switch (type) {
            case SET_CHUNK_SIZE:
                if (length < 4) {
                    return RC_ERROR;
                }
                // The top bit is masked off; for example, 0x00001000 sets 4096-byte incoming
                // chunks, and 0 is refused.
                final int chunkSize = u32(message, 0) & 0x7fffffff;
                Log.d(TAG, "incoming chunk size " + chunkSize);
                if (chunkSize < 1) {
                    return RC_ERROR;
                }
                receiver_.set_incomming_chunk_size(chunkSize);
                return 0;
            case ABORT:
                if (length >= 4) {
                    // Drops the partial message of the named chunk stream. The stream carrying the
                    // abort has just completed its own message, so it is skipped.
                    final RtmpChunkStream aborted = receiver_.chunk_streams.get(u32(message, 0));
                    if (aborted != null && aborted != this) {
                        aborted.abortMessage();
                    }
                }
                return 0;
            case ACKNOWLEDGEMENT:
                return 0;
            case USER_CONTROL:
                return processUserControl(message, length);
            case WINDOW_ACK_SIZE:
                if (length < 4) {
                    return RC_ERROR;
                }
                Log.d(TAG, "acknowledgement window " + u32(message, 0));
                receiver_.set_acknowledgement_size(u32(message, 0));
                return 0;
            case SET_PEER_BANDWIDTH:
                // answered with our acknowledgement window of the same size
                if (length < 4) {
                    return RC_ERROR;
                }
                // The four bytes of the window size are sent back unchanged as this side's
                // acknowledgement window.
                return sendControl(WINDOW_ACK_SIZE, new byte[]{message.get(0), message.get(1), message.get(2),
                        message.get(3)}) ? RC_REPLY : RC_ERROR;
            case AUDIO: {
                // Media that no message stream accepts is logged and dropped without affecting the
                // session.
                final RtmpMessageStream stream = receiver_.get_message_stream(streamId);
                if (stream == null || !stream.processAudioMessage(message, timestamp)) {
                    Log.w(TAG, "audio message dropped; message stream " + streamId);
                }
                return 0;
            }
            case VIDEO: {
                final RtmpMessageStream stream = receiver_.get_message_stream(streamId);
                if (stream == null || !stream.processVideoMessage(message, timestamp)) {
                    Log.w(TAG, "video message dropped; message stream " + streamId);
                }
                return 0;
            }
            case DATA_AMF3:
            case DATA_AMF0: {
                final RtmpMessageStream stream = receiver_.get_message_stream(streamId);
                // AMF3 data is read as AMF0 once its leading byte is removed.
                final ByteBuffer amf0 = type == DATA_AMF3 ? skipFirstByte(message) : message;
                if (stream == null || !stream.processDataMessageAMF0(amf0)) {
                    Log.w(TAG, "data message dropped; message stream " + streamId);
                }
                return 0;
            }
            case COMMAND_AMF3:
                return processCommand(skipFirstByte(message), streamId);
            case COMMAND_AMF0:
                return processCommand(message, streamId);
            case AGGREGATE:
                return processAggregate(message, streamId, timestamp);
            default:
                Log.d(TAG, "message type " + type + " ignored");
                return 0;
        }
    }

    /**
     * Discards this stream's partial message and lowers the connection's count of pending chunk
     * streams, because that message will not complete.
     */
    private void abortMessage() {
        if (message_ != null) {
            message_ = null;
            in_payload_ = false;
            receiver_.pending_chunk_streams -= 1;
        }
    }

    /**
     * An AMF3 message starts with a format byte; the rest is AMF0.
     */
    private static ByteBuffer skipFirstByte(ByteBuffer message) {
        // The copy ends with its position at its end, since readers expect the message to end
        // there; an empty message yields an empty buffer.
        final int length = message.position();
        ByteBuffer out = ByteBuffer.allocate(Math.max(0, length - 1));
        for (int i = 1; i < length; i++) {
            out.put(message.get(i));
        }
        return out;
    }

    private int processUserControl(ByteBuffer message, int length) {
        if (length < 2) {
            return RC_ERROR;
        }
        final int event = ((message.get(0) & 0xff) << 8) | (message.get(1) & 0xff);
        if (event == PING_REQUEST && length >= 6) {
            // The reply is event 7 followed by the four timestamp bytes of the request; other
            // events, and pings shorter than 6 bytes, are only logged.
            byte[] body = new byte[]{0, PING_RESPONSE, message.get(2), message.get(3), message.get(4),
                    message.get(5)};
            return sendControl(USER_CONTROL, body) ? RC_REPLY : RC_ERROR;
        }
        Log.d(TAG, "user control event " + event);
        return 0;
    }

    /**
     * Sends a protocol control message on chunk stream 2.
     */
    private boolean sendControl(int type, byte[] body) {
        // A format 0 header on chunk stream 2 (first byte 2), with timestamp 0, a 24-bit body
        // length, the type and message stream id 0: 12 bytes. For a ping response the body is 6
        // bytes, so bytes 4 to 6 are 00 00 06.
        byte[] header = new byte[12];
        header[0] = 2;
        header[4] = (byte) (body.length >> 16);
        header[5] = (byte) (body.length >> 8);
        header[6] = (byte) body.length;
        header[7] = (byte) type;
        try {
            // The header goes to Append and the body to Send, in that order; a failure on either
            // makes the caller return RC_ERROR.
            receiver_.Append(header);
            receiver_.Send(body);
        } catch (IOException e) {
            Log.e(TAG, "send failed: " + e);
            return false;
        }
        return true;
    }

    /**
     * Replies to connect, createStream and play: "_result", "_error" and "onStatus".
     */
    private int processCommand(ByteBuffer message, int streamId) {
        try {
            int pos = 0;
            // pos moves by the encoded size, 3 + length(), which holds because strings decode one
            // character per byte.
            final String name = RtmpHelper.rtmp_read_string(message, pos);
            pos += 3 + name.length();
            double transactionId = 0;
            // The transaction id is optional and stays 0 when it is missing.
            if (pos < message.position() && RtmpHelper.rtmp_read_object_type(message, pos) == RtmpHelper.AMF0_NUMBER) {
                transactionId = RtmpHelper.rtmp_read_number(message, pos);
                pos += 9;
            }
            // command object (often null), then the optional arguments
            final int commandObject = pos;
            if (pos < message.position()) {
                pos += RtmpHelper.rtmp_skip_field(message, pos, 0, 0);
            }
            // argument is -1 when the message ends after the command object.
            final int argument = pos < message.position() ? pos : -1;
            Log.d(TAG, "command " + name + " transaction=" + transactionId);

            switch (name) {
                case "_result":
                    // The pending command registered for this transaction decides how the result
                    // is read.
                    switch (receiver_.get_command_response(transactionId)) {
                        case CONNECT: {
                            // A missing or non-numeric clientid yields 0.
                            final double clientId = findNumber(message, argument, "clientid");
                            receiver_.success_command_response(transactionId, clientId);
                            return 0;
                        }
                        case CREATE_STREAM: {
                            if (argument < 0 || RtmpHelper.rtmp_read_object_type(message, argument) != RtmpHelper.AMF0_NUMBER) {
                                Log.e(TAG, "createStream result without stream id");
                                return RC_ERROR;
                            }
                            final double messageStreamId = RtmpHelper.rtmp_read_number(message, argument);
                            // The stream id from the reply is registered before the waiting
                            // command is completed.
                            receiver_.get_next_message_stream((int) messageStreamId);
                            receiver_.success_command_response(transactionId, messageStreamId);
                            return 0;
                        }
                        default:
                            return 0;
                    }
                case "_error": {
                    final String code = findString(message, argument, "code");
                    final String description = findString(message, argument, "description");
                    Log.e(TAG, "command failed: " + code + " " + description);
                    return isAuthFailure(code, description) ? RC_ERROR | RC_AUTH : RC_ERROR;
                }
                case "onStatus": {
                    // Servers put the info object either as the first argument or in the command
                    // object's slot; the argument is used when present.
                    final int info = argument >= 0 ? argument : commandObject;
                    final String level = findString(message, info, "level");
                    final String code = findString(message, info, "code");
                    final String description = findString(message, info, "description");
                    Log.d(TAG, "onStatus " + level + " " + code + " " + description);
                    if ("error".equalsIgnoreCase(level)) {
                        return isAuthFailure(code, description) ? RC_ERROR | RC_AUTH : RC_ERROR;
                    }
                    if ("NetStream.Play.Start".equals(code) || "NetStream.Play.Reset".equals(code)) {
                        // Play carries no transaction id here. The pending play is tracked under
                        // -1 and completed with the message stream id.
                        if (receiver_.get_command_response(-1) == RtmpConnection.RtmpCommandResponse.PLAY) {
                            receiver_.success_command_response(-1, streamId);
                        }
                        return 0;
                    }
                    if ("NetStream.Play.Stop".equals(code) || "NetStream.Play.UnpublishNotify".equals(code)) {
                        // the stream ended; the session goes down and the player may reconnect
                        return RC_ERROR;
                    }
                    return 0;
                }
                case "close":
                    // A close from the server sets both the shutdown and the error bit.
                    return RC_SHUTDOWN | RC_ERROR;
                default:
                    return 0;
            }
        } catch (RtmpHelper.RtmpHelperException e) {
            Log.e(TAG, "malformed command: " + e.getMessage());
            return RC_ERROR;
        }
    }

    private static boolean isAuthFailure(String code, String description) {
        // Searches code and description, case-insensitively, for "auth", with null read as empty;
        // a description of "Authentication failed" yields true.
        final String text = ((code != null ? code : "") + " " + (description != null ? description : ""))
                .toLowerCase(Locale.ENGLISH);
        return text.contains("auth");
    }

    /**
     * Position of the value of a named property of the object (or ECMA array) at pos, or -1.
     */
    private static int findField(ByteBuffer message, int pos, String field) throws RtmpHelper.RtmpHelperException {
        // Also returns -1 when the argument is missing (-1) or past the end, so callers need no
        // check of their own.
        if (pos < 0 || pos >= message.position()) {
            return -1;
        }
        final int type = RtmpHelper.rtmp_read_object_type(message, pos);
        if (type == RtmpHelper.AMF0_OBJECT) {
            // An ECMA array has a 4-byte count after its marker, which is skipped; other types
            // have no properties and give -1.
            pos += 1;
        } else if (type == RtmpHelper.AMF0_ECMA_ARRAY) {
            pos += 5;
        } else {
            return -1;
        }
        String name;
        while ((name = RtmpHelper.rtmp_get_field_name(message, pos)) != null) {
            // The name takes 2 + length() bytes, after which pos points at the value's type
            // marker, which is returned.
            pos += 2 + name.length();
            if (name.equals(field)) {
                return pos;
            }
            pos += RtmpHelper.rtmp_skip_field(message, pos, 1, 0);
        }
        return -1;
    }

    private static String findString(ByteBuffer message, int pos, String field) throws RtmpHelper.RtmpHelperException {
        final int value = findField(message, pos, field);
        // A value of the wrong type counts as absent: null here, 0 in findNumber.
        if (value < 0 || RtmpHelper.rtmp_read_object_type(message, value) != RtmpHelper.AMF0_STRING) {
            return null;
        }
        return RtmpHelper.rtmp_read_string(message, value);
    }

    private static double findNumber(ByteBuffer message, int pos, String field) throws RtmpHelper.RtmpHelperException {
        final int value = findField(message, pos, field);
        if (value < 0 || RtmpHelper.rtmp_read_object_type(message, value) != RtmpHelper.AMF0_NUMBER) {
            return 0;
        }
        return RtmpHelper.rtmp_read_number(message, value);
    }

    /**
     * An aggregate message holds audio, video and data messages, each with an 11-byte header and
     * a 4-byte back pointer. Their timestamps are taken relative to the first one.
     */
    private int processAggregate(ByteBuffer message, int streamId, int timestamp) {
        final int length = message.position();
        int pos = 0;
        int firstTimestamp = -1;
        int rc = 0;
        // Each sub-message has a type byte, a 24-bit size, a 24-bit timestamp with an upper byte,
        // a 3-byte stream id and the payload, followed by a 4-byte back pointer that is skipped.
        while (pos + 11 <= length) {
            final int type = message.get(pos) & 0xff;
            final int size = u24(message, pos + 1);
            final int ts = u24(message, pos + 4) | ((message.get(pos + 7) & 0xff) << 24);
            // A sub-message running past the end stops the loop with an error, keeping the bits
            // from the sub-messages already handled.
            if (pos + 11 + size + 4 > length) {
                Log.e(TAG, "malformed aggregate message");
                return rc | RC_ERROR;
            }
            if (firstTimestamp == -1) {
                firstTimestamp = ts;
            }
            final ByteBuffer sub = ByteBuffer.allocate(size);
            for (int i = 0; i < size; i++) {
                sub.put(message.get(pos + 11 + i));
            }
            if (type == AUDIO || type == VIDEO || type == DATA_AMF0) {
                // Timestamps become offsets from the aggregate's own: with aggregate timestamp
                // 1000 and sub-timestamps 500 and 540, they play at 1000 and 1040. Other
                // sub-message types are skipped, and every sub-message takes the aggregate's
                // stream id.
                rc |= processMessage(type, streamId, timestamp + (ts - firstTimestamp), sub);
            }
            pos += 11 + size + 4;
        }
        return rc;
    }
}
