/*
 * Drives the client side of an RTMP playback session over the inherited TCP connection: onConnect
 * sends C0 and C1, onRecv waits for the server's full S0/S1/S2 reply and echoes S1 as C2, then
 * sends a chunk-size message and connect, then createStream, then play. Each step is taken only
 * after processChunks returns and reply_received_ shows a matching reply. success_command_response
 * sets that flag and stores the ids the later commands need. processChunks splits incoming bytes
 * into chunks, keeping one RtmpChunkStream per chunk stream id and carrying a partly read chunk
 * across calls. close runs once and reports status_ to listeners.
 */
package com.dorsara.libsldp;

import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.json.JSONObject;

class RtmpConnection extends TcpConnection {

    /**
     * Capacity of the buffer that sendPlay encodes the play command body into.
     */
    static final int PLAY_COMMAND_MAX_SIZE = 3072;

    private static final String TAG = "RtmpConnection";

    /**
     * Size in bytes of C1, S1 and S2; C0 and S0 add one version byte each.
     */
    final int RTMP_HANDSHAKE_PACKET_SIZE = 1536;

    final byte RTMP_CLIENT_VER1 = 10;
    final byte RTMP_CLIENT_VER2 = 0;
    final byte RTMP_CLIENT_VER3 = 0;
    final byte RTMP_CLIENT_VER4 = 1;

    final byte RTMP_PROTOCOL_VERSION = 3;

    final byte RTMP_SYSTEM_CHANNEL = 3;

    /**
     * C0 (the protocol version byte) followed by the first eight bytes of C1: four zero time
     * bytes, then the four client version bytes.
     */
    final byte[] RTMP_HANDSHARE_HEADER = {RTMP_PROTOCOL_VERSION, 0, 0, 0,
            0, RTMP_CLIENT_VER1, RTMP_CLIENT_VER2, RTMP_CLIENT_VER3, RTMP_CLIENT_VER4};

    final int CONNECT_COMMAND_MAX_SIZE = 3072;

    final byte RTMP_NETWORK_CHANNEL = 2;
    final byte RTMP_CHUNK_SIZE_TYPE = 1;
    /**
     * 1 MiB, announced to the server before connect so that each command body fits in a single
     * chunk instead of being split at the 128-byte default.
     */
    final int RTMP_PUBLISH_CHUNK_SIZE = 1024 * 1024;
    final byte RTMP_INVOKE_TYPE = 20;

    byte[] rtmp_header = new byte[16];

    StreamBuffer audioStream;
    StreamBuffer videoStream;

    private int last_message_stream_id_ = 0;
    private HashMap<Integer, RtmpMessageStream> messageStreams_ = new HashMap<>();

    /**
     * Starts at the RTMP default of 128 and is replaced through set_incomming_chunk_size.
     */
    int incomming_chunk_size_ = 128;

    /**
     * The chunk stream whose chunk is being read; together with new_chunk it lets a chunk cut off
     * at the end of one buffer continue in the next call.
     */
    RtmpChunkStream chunk_stream;
    boolean new_chunk = true;
    HashMap<Integer, RtmpChunkStream> chunk_streams = new HashMap<>();
    /**
     * Running sum of get_message_complete_index results; processChunks skips the acknowledgement
     * while it is positive and closes if it goes negative.
     */
    int pending_chunk_streams = 0;
    long total_received_size_ = 0;

    /**
     * Acknowledgement window; zero or less disables acknowledgements in processChunks.
     */
    int acknowledgement_size_;
    long last_acknoledged_size_ = 0;

    /**
     * Both stay -1 until the connect and createStream replies arrive; rtmp_streamid_ selects the
     * message stream that play is sent on.
     */
    double clientid_ = -1;
    double rtmp_streamid_ = -1;

    int offset_ = 0;

    boolean reply_received_ = false;

    boolean shutdown_after_reply_;
    boolean wanted_to_reply_client;

    String app_;
    String stream_;

    /**
     * Which pending command a reply answers, chosen by get_command_response from the transaction
     * id and state_.
     */
    enum RtmpCommandResponse {
        UNKNOWN,
        CONNECT,
        CREATE_STREAM,
        PLAY
    }

    /**
     * States run in declaration order from INITIAL to RECV_FRAMES; close moves to CLOSED from any
     * state.
     */
    enum RTMP_CONNECTION_STATE {
        INITIAL,
        C0C1,
        C2,
        CONNECT,
        CREATE_STREAM,
        PLAY,
        RECV_FRAMES,
        CLOSED
    }

    RTMP_CONNECTION_STATE state_ = RTMP_CONNECTION_STATE.INITIAL;
    /**
     * Status passed to listeners on close: CONN_FAIL until onConnect, then UNKNOWN_FAIL, or
     * AUTH_FAIL when a chunk reports an authentication error.
     */
    SldpPlayer.Status status_ = SldpPlayer.Status.CONN_FAIL;

    RtmpConnection(TcpConnection.Config config) throws IOException {
        super(config);
        app_ = config.app;
        stream_ = config.stream;
    }

    @Override
    StreamBuffer getStreamByStreamId(int stream_id) {
        // Video is checked first, so if both streams share an id the video stream is returned;
        // null when neither matches.
        Log.d(TAG, String.format("getStreamByStreamId %d %d", connectionId_, stream_id));
        if (videoStream != null && videoStream.getStreamId() == stream_id) {
            return videoStream;
        }
        if (audioStream != null && audioStream.getStreamId() == stream_id) {
            return audioStream;
        }
        return null;
    }

    @Override
    Collection<StreamBuffer> getStreamInfo() {
        // Video comes before audio, null streams are left out, and the result is empty when
        // neither exists.
        Collection<StreamBuffer> collection = new ArrayList<>();
        if (videoStream != null) {
            collection.add(videoStream);
        }
        if (audioStream != null) {
            collection.add(audioStream);
        }
        return collection;
    }

    /**
     * An id of 0 allocates the next free id, and an id already registered gives null. Any other id
     * is registered, and last_message_stream_id_ is raised to it so later allocations do not
     * collide: with last at 1, asking for 5 sets last to 5, and the next 0 request gets 6.
     */
    RtmpMessageStream get_next_message_stream(int stream_id) {
        if (stream_id == 0) {
            RtmpMessageStream new_stream = new RtmpMessageStream(this, ++last_message_stream_id_);
            messageStreams_.put(last_message_stream_id_, new_stream);
            return new_stream;
        }
        if (messageStreams_.get(stream_id) != null) {
            return null;
        }
        if (last_message_stream_id_ < stream_id) {
            last_message_stream_id_ = stream_id;
        }
        RtmpMessageStream new_message_stream = new RtmpMessageStream(this, stream_id);
        messageStreams_.put(stream_id, new_message_stream);
        return new_message_stream;
    }

    RtmpMessageStream get_message_stream(int id) {
        return messageStreams_.get(id);
    }

    @Override
    void onConnect() {
        Log.d(TAG, "onConnect");
        // From here on, a close without a more specific cause is reported as UNKNOWN_FAIL instead
        // of CONN_FAIL.
        status_ = SldpPlayer.Status.UNKNOWN_FAIL;
        notifyOnStateChange(SldpPlayer.ConnectionState.CONNECTED, SldpPlayer.Status.SUCCESS);
        state_ = RTMP_CONNECTION_STATE.C0C1;
        sendHandshakeC0C1();
    }

    @Override
    synchronized void close() {
        // The CLOSED check makes repeated calls harmless, so every error path can call close
        // without tracking whether another already did.
        if (state_ != RTMP_CONNECTION_STATE.CLOSED) {
            state_ = RTMP_CONNECTION_STATE.CLOSED;
            // A reply parsed before the close must not move onRecv to the next step.
            reply_received_ = false;
            super.close();
            notifyOnStateChange(SldpPlayer.ConnectionState.DISCONNECTED, status_);
        }
    }

    /**
     * Transaction 1 answers connect and 2 answers createStream, matching the numbers written by
     * sendConnect and sendCreateStream. -1 is accepted only in PLAY and only when number equals
     * rtmp_streamid_. A reply that arrives in the wrong state closes the connection, and other ids
     * are ignored. Setting reply_received_ is what lets onRecv advance after processChunks
     * returns.
     */
    void success_command_response(double transaction_id, double number) {
        Log.d(TAG, "success_command_response");
        switch ((int) transaction_id) {
            case 1:
                if (state_ != RTMP_CONNECTION_STATE.CONNECT) {
                    close();
                    return;
                }
                clientid_ = number;
                reply_received_ = true;
                break;
            case 2:
                if (state_ != RTMP_CONNECTION_STATE.CREATE_STREAM) {
                    close();
                    return;
                }
                rtmp_streamid_ = number;
                reply_received_ = true;
                break;
            case -1:
                if (state_ != RTMP_CONNECTION_STATE.PLAY || number != rtmp_streamid_) {
                    close();
                    return;
                }
                reply_received_ = true;
                break;
            default:
                break;
        }
    }

    RtmpCommandResponse get_command_response(double transaction_id) {
        // A non-integer id such as 1.5 casts to 1, fails this equality and is UNKNOWN, so it
        // cannot be mistaken for the connect reply.
        if ((int) transaction_id != transaction_id) {
            return RtmpCommandResponse.UNKNOWN;
        }
        switch ((int) transaction_id) {
            case 1:
                if (state_ == RTMP_CONNECTION_STATE.CONNECT) {
                    return RtmpCommandResponse.CONNECT;
                }
                return RtmpCommandResponse.UNKNOWN;
            case 2:
                if (state_ == RTMP_CONNECTION_STATE.CREATE_STREAM) {
                    return RtmpCommandResponse.CREATE_STREAM;
                }
                return RtmpCommandResponse.UNKNOWN;
            case -1:
                if (state_ == RTMP_CONNECTION_STATE.PLAY) {
                    return RtmpCommandResponse.PLAY;
                }
                return RtmpCommandResponse.UNKNOWN;
            default:
                return RtmpCommandResponse.UNKNOWN;
        }
    }

    void set_acknowledgement_size(int acknowledgement_size) {
        acknowledgement_size_ = acknowledgement_size;
    }

    void set_incomming_chunk_size(int incomming_chunk_size) {
        incomming_chunk_size_ = incomming_chunk_size;
    }

    int get_incomming_chunk_size() {
        return incomming_chunk_size_;
    }

    void sendHandshakeC0C1() {
        Log.d(TAG, "sendHandshakeC0C1");
        try {
            // 1537 bytes: C0 plus C1. After the 9 header bytes, 1528 remain, which is exactly 382
            // puts of four bytes, so the loop ends at the limit without overflowing.
            ByteBuffer bb = ByteBuffer.allocate(RTMP_HANDSHAKE_PACKET_SIZE + 1);
            bb.put(RTMP_HANDSHARE_HEADER);
            long ts = System.currentTimeMillis() / 1000;
            // Seeded with the low four bytes of the current time in seconds, least significant
            // byte first.
            byte[] rnd = new byte[]{(byte) ts, (byte) (ts >> 8), (byte) (ts >> 16), (byte) (ts >> 24)};
            // Each pass changes one of the four bytes from two others, rotating through them, and
            // then writes all four bytes.
            for (int i = 0; bb.position() < bb.limit(); i = (i + 1) % 4) {
                switch (i) {
                    case 0:
                        rnd[0] = (byte) (rnd[1] + rnd[2]);
                        break;
                    case 1:
                        rnd[1] = (byte) (rnd[2] + rnd[3]);
                        break;
                    case 2:
                        rnd[2] = (byte) (rnd[0] + rnd[1]);
                        break;
                    case 3:
                        rnd[3] = (byte) (rnd[0] + rnd[2]);
                        break;
                    default:
                        break;
                }
                bb.put(rnd);
            }
            Send(bb.array());
        } catch (IOException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            close();
        }
    }

    void sendHandshakeC2(ByteBuffer bb) {
        try {
            // Echoes S1 as C2 by sending bytes 1 to 1536 of the server reply, skipping the S0
            // version byte at index 0.
            Send(bb.array(), 1, RTMP_HANDSHAKE_PACKET_SIZE);
        } catch (IOException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            close();
        }
    }

    @Override
    void onSend() {
        // In state C2, sends the chunk size and connect and moves to CONNECT; every other state
        // does nothing here.
        switch (state_) {
            case C2:
                sendSetChunkSize(RTMP_PUBLISH_CHUNK_SIZE);

                sendConnect();
                state_ = RTMP_CONNECTION_STATE.CONNECT;
            case INITIAL:
            case C0C1:
            case CONNECT:
            case CREATE_STREAM:
            case PLAY:
            case RECV_FRAMES:
            case CLOSED:
            default:
                break;
        }
    }

    @Override
    void onRecv(ByteBuffer bb) {
        switch (state_) {
            case C0C1:
                // Waits until S0, S1 and S2 are all buffered, 3073 bytes.
                if (bb.limit() < RTMP_HANDSHAKE_PACKET_SIZE * 2 + 1) {
                    return;
                }
                if (bb.get(0) != RTMP_PROTOCOL_VERSION) {
                    Log.e(TAG, "Invalid protocol version: " + bb.get(0));
                    close();
                    return;
                }
                sendHandshakeC2(bb);
                ((Buffer) bb).position(bb.limit());// Set the position to the limit, marking the buffer as entirely read
                // sendHandshakeC2 closes the connection when the send fails, and in that case
                // nothing more may be sent.
                if (state_ == RTMP_CONNECTION_STATE.CLOSED) {
                    break;
                }
                state_ = RTMP_CONNECTION_STATE.C2;
                sendSetChunkSize(RTMP_PUBLISH_CHUNK_SIZE);
                sendConnect();
                state_ = RTMP_CONNECTION_STATE.CONNECT;
                break;
            case PLAY:
                processChunks(bb);
                // processChunks clears reply_received_ first, so the flag only reflects replies
                // parsed from this buffer.
                if (!reply_received_) {
                    break;
                }
                state_ = RTMP_CONNECTION_STATE.RECV_FRAMES;
                notifyOnStateChange(SldpPlayer.ConnectionState.PLAY, SldpPlayer.Status.SUCCESS);
                break;
            case RECV_FRAMES:
                processChunks(bb);
                break;
            case CONNECT:
                processChunks(bb);
                if (!reply_received_) {
                    break;
                }
                state_ = RTMP_CONNECTION_STATE.CREATE_STREAM;
                sendCreateStream();
                break;
            case CREATE_STREAM:
                processChunks(bb);
                if (!reply_received_) {
                    break;
                }
                // The createStream reply has set rtmp_streamid_, which sendPlay needs to find its
                // message stream.
                notifyOnStateChange(SldpPlayer.ConnectionState.SETUP, SldpPlayer.Status.SUCCESS);
                state_ = RTMP_CONNECTION_STATE.PLAY;
                sendPlay();
                break;
            case INITIAL:
            case C2:
            case CLOSED:
            default:
                // Data in any other state is unexpected and ends the connection.
                close();
                break;
        }
    }

    private void sendPlay() {
        Log.d(TAG, "sendPlay: " + stream_);
        try {
            ByteBuffer bb = ByteBuffer.allocate(PLAY_COMMAND_MAX_SIZE);
            RtmpHelper.rtmp_write_string(bb, "play");
            // Encoded in AMF0 as command name, transaction number, null command object, then the
            // stream name.
            RtmpHelper.rtmp_write_number(bb, 3.0);
            RtmpHelper.rtmp_write_null(bb);
            RtmpHelper.rtmp_write_string(bb, stream_);

            // The message stream must have been registered under the id returned by createStream;
            // otherwise play cannot be sent.
            RtmpMessageStream message_stream = get_message_stream((int) rtmp_streamid_);
            if (message_stream == null) {
                Log.e(TAG, "can't find stream_id=" + rtmp_streamid_);
                close();
                return;
            }

            // generate & send rtmp header
            byte[] header = new byte[12];
            // Basic header byte 8 selects chunk stream 8 with the full 12-byte header type. Bytes
            // 1 to 3 are a zero timestamp, and bytes 4 to 6 hold the big-endian body length. Byte
            // 4 can stay 0 because the body is at most 3072 bytes.
            header[0] = 8;
            header[4] = 0;
            header[5] = (byte) (bb.position() >> 8 & 0xff);
            header[6] = (byte) (bb.position() & 0xff);
            header[7] = RTMP_INVOKE_TYPE;
            int stream_id = (int) rtmp_streamid_;
            // The message stream id is written little-endian, unlike the length; id 1 becomes 01
            // 00 00 00.
            header[8] = (byte) (stream_id & 0xff);
            header[9] = (byte) (stream_id >> 8 & 0xff);
            header[10] = (byte) (stream_id >> 16 & 0xff);
            header[11] = (byte) (stream_id >> 24 & 0xff);
            Append(header);
            Send(bb.array(), 0, bb.position());
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            close();
        }
    }

    void sendConnect() {
        Log.d(TAG, "sendConnect");
        try {
            ByteBuffer bb = ByteBuffer.allocate(CONNECT_COMMAND_MAX_SIZE);
            RtmpHelper.rtmp_write_string(bb, "connect");
            RtmpHelper.rtmp_write_number(bb, 1.0);
            RtmpHelper.rtmp_write_object_start(bb);
            RtmpHelper.rtmp_write_field_name(bb, "app");
            RtmpHelper.rtmp_write_string(bb, app_);
            RtmpHelper.rtmp_write_field_name(bb, "tcUrl");
            RtmpHelper.rtmp_write_string(bb, "rtmp://" + host_ + ":" + port_ + '/' + app_);
            RtmpHelper.rtmp_write_field_name(bb, "flashVer");
            RtmpHelper.rtmp_write_string(bb, "LNX 9,0,124,2");
            RtmpHelper.rtmp_write_field_name(bb, "fpad");
            RtmpHelper.rtmp_write_bool(bb, (byte) 0);
            RtmpHelper.rtmp_write_field_name(bb, "capabilities");
            RtmpHelper.rtmp_write_number(bb, 15.0);
            RtmpHelper.rtmp_write_field_name(bb, "audioCodecs");
            RtmpHelper.rtmp_write_number(bb, 1028.0);
            RtmpHelper.rtmp_write_field_name(bb, "videoCodecs");
            RtmpHelper.rtmp_write_number(bb, 128.0);
            RtmpHelper.rtmp_write_field_name(bb, "videoFunction");
            RtmpHelper.rtmp_write_number(bb, 1.0);
            RtmpHelper.rtmp_write_object_end(bb);

            // generate & send rtmp header
            byte[] header = new byte[12];
            header[0] = RTMP_SYSTEM_CHANNEL;
            // Big-endian length in bytes 5 and 6; byte 4 stays 0, which holds because the buffer
            // is 3072 bytes.
            header[5] = (byte) ((bb.position() & 0xffff) >> 8 & 0xff);
            header[6] = (byte) (bb.position() & 0xff);
            header[7] = RTMP_INVOKE_TYPE;
            Send(header);
            Send(bb.array(), 0, bb.position());
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            close();
        }
    }

    void sendSetChunkSize(int chunk_size) {
        Log.d(TAG, "sendSetChunkSize");
        try {
            // generate & send rtmp header
            byte[] header = new byte[12];
            header[0] = RTMP_NETWORK_CHANNEL;
            // The body is always four bytes, and type 1 marks a set-chunk-size message.
            header[6] = 0x04;
            header[7] = RTMP_CHUNK_SIZE_TYPE;
            // Big-endian chunk size: 1048576 is sent as 00 10 00 00.
            byte[] data = new byte[]{(byte) (chunk_size >> 24), (byte) (chunk_size >> 16),
                    (byte) (chunk_size >> 8), (byte) (chunk_size)};

            Append(header);
            Send(data);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            close();
        }
    }

    void sendCreateStream() {
        Log.d(TAG, "sendCreateStream");
        try {
            // The body is far smaller than 128 bytes, so its length fits in the single length byte
            // at index 6.
            ByteBuffer bb = ByteBuffer.allocate(128);
            RtmpHelper.rtmp_write_string(bb, "createStream");
            RtmpHelper.rtmp_write_number(bb, 2.0);
            RtmpHelper.rtmp_write_null(bb);
            byte[] header = new byte[12];
            header[0] = RTMP_SYSTEM_CHANNEL;
            header[4] = 0;
            header[5] = 0;
            header[6] = (byte) bb.position();
            header[7] = RTMP_INVOKE_TYPE;
            Append(header);
            Send(bb.array(), 0, bb.position());
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            close();
        }
    }

    void processChunks(ByteBuffer bb) {
        // offset_ and reply_received_ are reset per buffer, so a reply flag never carries over
        // from an earlier call.
        offset_ = 0;
        reply_received_ = false;
        try {
            while (bb.remaining() > 0) {
                if (new_chunk) {
                    // The low six bits of the first basic-header byte give the chunk stream id. 0
                    // means one more byte plus 64, and 1 means two more bytes, little-endian, plus
                    // 64. For example, 01 10 02 gives 2 * 256 + 16 + 64 = 592.
                    int rtmp_stream_id = bb.get(bb.position()) & 0x3f;
                    if (rtmp_stream_id == 0) {
                        if (bb.remaining() < 2) {
                            // The extended id bytes have not arrived yet; the position is left
                            // untouched so the header bytes stay unread.
                            return;
                        }
                        rtmp_stream_id = (bb.get(bb.position() + 1) & 0xff) + 64;
                    } else if (rtmp_stream_id == 1) {
                        if (bb.remaining() < 3) {
                            return;
                        }
                        rtmp_stream_id = ((bb.get(bb.position() + 2) & 0xff) << 8)
                                + (bb.get(bb.position() + 1) & 0xff) + 64;
                    }
                    if (rtmp_stream_id < 2) {
                        close();
                        return;
                    }
                    // One RtmpChunkStream per id keeps that id's header and message state between
                    // chunks, created on first use.
                    chunk_stream = chunk_streams.get(rtmp_stream_id);
                    if (chunk_stream == null) {
                        chunk_stream = new RtmpChunkStream(this, rtmp_stream_id);
                        chunk_streams.put(rtmp_stream_id, chunk_stream);
                    }
                }
                // result is a bit set reported by the chunk stream
                int rc = chunk_stream.processChunk(bb);
                // On error the connection closes; an authentication flag first changes the status
                // that close reports.
                if ((rc & RtmpChunkStream.RC_ERROR) != 0) {
                    if ((rc & RtmpChunkStream.RC_AUTH) != 0) {
                        status_ = SldpPlayer.Status.AUTH_FAIL;
                    }
                    close();
                    return;
                }
                if ((rc & RtmpChunkStream.RC_REPLY) != 0) {
                    wanted_to_reply_client = true;
                }
                if ((rc & RtmpChunkStream.RC_SHUTDOWN) != 0) {
                    shutdown_after_reply_ = true;
                    wanted_to_reply_client = true;
                }
                // When the chunk is not finished, the next pass skips header parsing and goes on
                // feeding the same chunk_stream.
                if ((rc & RtmpChunkStream.RC_CHUNK_DONE) != 0) {
                    new_chunk = true;
                } else {
                    new_chunk = false;
                }
                // The chunk stream needs bytes that are not in this buffer yet; the method returns
                // before the buffer is marked as fully read.
                if ((rc & RtmpChunkStream.RC_NEED_MORE) != 0) {
                    return;
                }
                pending_chunk_streams += chunk_stream.get_message_complete_index();
            }
            ((Buffer) bb).position(bb.limit());// Set the position to the limit, marking the buffer as entirely read
            if (pending_chunk_streams > 0) {
                return;
            } else if (pending_chunk_streams < 0) {
                close();
                return;
            }
            if (acknowledgement_size_ > 0) {
                // Once the counter nears the 32-bit range, it is rebased on the last acknowledged
                // total so that the int cast below keeps counting bytes received since then.
                if (total_received_size_ >= 0xF0000000L) {
                    total_received_size_ -= last_acknoledged_size_;
                    last_acknoledged_size_ = 0;
                }
                // With a window of 2500000, nothing yet acknowledged and 2600000 bytes counted, an
                // acknowledgement of 2600000 is sent and becomes the new baseline.
                if ((total_received_size_ - last_acknoledged_size_) >= acknowledgement_size_) {
                    if (!sendAcknowledgement((int) total_received_size_)) {
                        close();
                        return;
                    }
                    last_acknoledged_size_ = total_received_size_;
                    wanted_to_reply_client = true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            close();
        }
    }

    /**
     * Reports failure through its return value instead of closing, so processChunks decides to
     * close. The body is the received byte count, big-endian.
     */
    boolean sendAcknowledgement(int size) {
        Log.d(TAG, "sendAcknowledgement");
        byte[] header = new byte[12];
        header[0] = RTMP_NETWORK_CHANNEL;
        header[6] = 4;
        header[7] = RtmpChunkStream.ACKNOWLEDGEMENT;
        byte[] body = new byte[]{(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size};
        try {
            Append(header);
            Send(body);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return false;
        }
        return true;
    }

    void onRtmpMeta(JSONObject json) {
        // Passes the metadata on with this connection's id so the shared ConnectionManager can
        // tell which connection it came from.
        ConnectionManager.INSTANCE.onRtmpMeta(connectionId_, json);
    }
}
