/*
 * Opens and runs the WebSocket that carries an SLDP session over a TcpConnection and reports its
 * life cycle to the player. onConnect sends the HTTP upgrade with a random key. onRecv then feeds
 * bytes to the HTTP parser until the upgrade is verified, and afterwards to readFrames, which
 * unmasks frames, answers pings and close frames and reassembles fragmented messages for
 * onMessage. mState decides which path received bytes take, and close, guarded by it, reports
 * DISCONNECTED exactly once with mStatus.
 */
package com.dorsara.libsldp;

import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;

/**
 * SLDP runs over a WebSocket (RFC 6455) to ws[s]://host:port/app/stream; sldps and wss use TLS
 * (TcpConnection). This class opens the WebSocket (HTTP upgrade, accept key check), reads and
 * writes its frames (client frames masked, ping answered, close handshake) and keeps the streams
 * of the connection by id for the player. The SLDP messages inside the frames are not decoded
 * here: their format is not part of this code, so no stream is announced and the map stays empty.
 */
class SldpConnection extends TcpConnection {
    private static final String TAG = "SldpConnection";
    private static final String WEBSOCKET_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    /**
     * The limit for a single frame and for a reassembled message: 16 MiB.
     */
    private static final int MAX_MESSAGE_SIZE = 16 * 1024 * 1024;

    // WebSocket opcodes
    private static final int OP_CONTINUATION = 0x0;
    private static final int OP_TEXT = 0x1;
    private static final int OP_BINARY = 0x2;
    private static final int OP_CLOSE = 0x8;
    private static final int OP_PING = 0x9;
    private static final int OP_PONG = 0xA;

    private enum CONNECTION_STATE {INITIAL, UPGRADE, OPEN, CLOSED}

    private final String mApp;
    private final String mStream;
    private final HttpParser mHttpParser = new HttpParser();
    private final SecureRandom mRandom = new SecureRandom();
    private final Map<Integer, StreamBuffer> mStreams = new ConcurrentHashMap<>();
    /**
     * INITIAL until connected, UPGRADE while waiting for the HTTP reply, OPEN while frames flow
     * and CLOSED after close; onRecv dispatches on this state.
     */
    private CONNECTION_STATE mState = CONNECTION_STATE.INITIAL;
    /**
     * The status reported with DISCONNECTED: CONN_FAIL if the socket never connected, otherwise
     * UNKNOWN_FAIL unless a handshake failure set HANDSHAKE_FAIL.
     */
    private SldpPlayer.Status mStatus = SldpPlayer.Status.CONN_FAIL;
    /**
     * The key sent in the upgrade, kept so the server's accept value can be checked.
     */
    private String mKey;
    /**
     * Non-null only while a fragmented message is being reassembled; mFragmentsOpcode keeps the
     * text or binary opcode of its first frame.
     */
    private ByteArrayOutputStream mFragments;
    private int mFragmentsOpcode;

    SldpConnection(TcpConnection.Config config) throws IOException {
        super(config);
        mApp = config.app;
        mStream = config.stream;
    }

    /**
     * Request path of the WebSocket: /app/stream.
     */
    String getPath() {
        return "/" + mApp + "/" + mStream;
    }

    @Override
    void onConnect() {
        Log.v(TAG, "onConnect");
        // From here on, a close without a more specific cause reports UNKNOWN_FAIL.
        mStatus = SldpPlayer.Status.UNKNOWN_FAIL;
        notifyOnStateChange(SldpPlayer.ConnectionState.CONNECTED, SldpPlayer.Status.SUCCESS);
        // The state changes before the request is sent, so that the reply is routed to
        // onUpgradeResponse.
        mState = CONNECTION_STATE.UPGRADE;
        sendUpgradeRequest();
    }

    private void sendUpgradeRequest() {
        byte[] nonce = new byte[16];
        // 16 random bytes encode to a 24-character base64 key.
        mRandom.nextBytes(nonce);
        mKey = Base64.encodeToString(nonce, Base64.NO_WRAP);
        // The port is left out of Host only when it is the scheme default, 443 with TLS and 80
        // without; a plain connection on 8081 sends host:8081.
        final boolean defaultPort = (ssl_ && port_ == 443) || (!ssl_ && port_ == 80);
        try {
            Append(String.format("GET %s HTTP/1.1\r\n", getPath()));
            Append(String.format("Host: %s\r\n", defaultPort ? host_ : host_ + ":" + port_));
            Append("Upgrade: websocket\r\n");
            Append("Connection: Upgrade\r\n");
            Append(String.format("Sec-WebSocket-Key: %s\r\n", mKey));
            Append("Sec-WebSocket-Version: 13\r\n");
            Append(String.format("User-Agent: %s\r\n", ConnectionManager.INSTANCE.getUserAgent()));
            // The empty line ends the request headers; a failed send closes the connection.
            Send("\r\n");
        } catch (IOException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            close();
        }
    }

    /**
     * The Sec-WebSocket-Accept value the server must answer to our key.
     */
    static String acceptKey(String key) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            // SHA-1 of the key followed by the fixed GUID, base64-encoded without line breaks; the
            // server's header must match it exactly.
            byte[] digest = sha1.digest((key + WEBSOCKET_GUID).getBytes(StandardCharsets.US_ASCII));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    void onRecv(ByteBuffer recv) {
        switch (mState) {
            case UPGRADE:
                onUpgradeResponse(recv);
                break;
            case OPEN:
                readFrames(recv);
                break;
            // Bytes arriving before connect or after close are discarded by moving the position to
            // the limit.
            default:
                ((Buffer) recv).position(recv.limit());
                break;
        }
    }

    private void onUpgradeResponse(ByteBuffer recv) {
        // The parser gets the buffer from index 0 up to the limit and returns how much of it the
        // response used, or a negative value on a parse error.
        final int consumed = mHttpParser.parse(recv.array(), recv.limit());
        if (consumed < 0) {
            Log.e(TAG, "failed to parse upgrade response");
            mStatus = SldpPlayer.Status.HANDSHAKE_FAIL;
            close();
            return;
        }
        // An incomplete response returns without moving the position.
        if (!mHttpParser.getComplete()) {
            return;
        }
        ((Buffer) recv).position(consumed);
        final int statusCode = mHttpParser.getStatusCode();
        // All three checks must pass: status 101, an Upgrade header of websocket in any letter
        // case, and the accept value derived from mKey.
        if (statusCode == 101
                && "websocket".equalsIgnoreCase(mHttpParser.getHeader("upgrade"))
                && acceptKey(mKey).equals(mHttpParser.getHeader("sec-websocket-accept"))) {
            Log.v(TAG, "WebSocket open " + getPath());
            mState = CONNECTION_STATE.OPEN;
            notifyOnStateChange(SldpPlayer.ConnectionState.SETUP, SldpPlayer.Status.SUCCESS);
            return;
        }
        mStatus = SldpPlayer.Status.HANDSHAKE_FAIL;
        try {
            // The HTTP status goes into mInfo; a JSON error there is ignored so the connection
            // still closes.
            mInfo.put("statusCode", statusCode);
            mInfo.put("statusText", mHttpParser.getStatusText());
        } catch (JSONException e) {
        }
        close();
    }

    /**
     * Reads the complete frames at the buffer's start; an incomplete one stays for later.
     */
    private void readFrames(ByteBuffer recv) {
        // The loop stops as soon as a handled frame closes the connection, and the remaining bytes
        // are then discarded below.
        while (mState == CONNECTION_STATE.OPEN) {
            final int start = recv.position();
            final int available = recv.limit() - start;
            // Each early return leaves the position at the frame start, so an incomplete frame is
            // not consumed.
            if (available < 2) {
                return;
            }
            final int b0 = recv.get(start) & 0xff;
            final int b1 = recv.get(start + 1) & 0xff;
            final boolean fin = (b0 & 0x80) != 0;
            final int opcode = b0 & 0x0f;
            final boolean masked = (b1 & 0x80) != 0;
            // A 7-bit length of 126 means a 16-bit length follows, and 127 means a 64-bit one;
            // 0x7E 0x01 0x00 gives 256 bytes and a 4-byte header.
            long length = b1 & 0x7f;
            int header = 2;
            if (length == 126) {
                if (available < 4) {
                    return;
                }
                length = ((recv.get(start + 2) & 0xff) << 8) | (recv.get(start + 3) & 0xff);
                header = 4;
            } else if (length == 127) {
                if (available < 10) {
                    return;
                }
                length = recv.getLong(start + 2);
                header = 10;
            }
            // A 64-bit length with its top bit set reads as negative and is refused along with
            // oversized frames.
            if (length < 0 || length > MAX_MESSAGE_SIZE) {
                Log.e(TAG, "frame too large: " + length);
                close();
                return;
            }
            // The mask key, if present, sits right after the length fields, and payload byte i is
            // XORed with key byte i mod 4.
            final int maskOffset = start + header;
            if (masked) {
                header += 4;
            }
            if (available < header + length) {
                return;
            }
            byte[] payload = new byte[(int) length];
            for (int i = 0; i < payload.length; i++) {
                byte b = recv.get(start + header + i);
                if (masked) {
                    b ^= recv.get(maskOffset + (i & 3));
                }
                payload[i] = b;
            }
            ((Buffer) recv).position(start + header + (int) length);
            onFrame(fin, opcode, payload);
        }
        ((Buffer) recv).position(recv.limit());
    }

    private void onFrame(boolean fin, int opcode, byte[] payload) {
        switch (opcode) {
            case OP_PING:
                // The pong echoes the ping payload.
                sendFrame(OP_PONG, payload);
                return;
            case OP_PONG:
                return;
            case OP_CLOSE:
                Log.v(TAG, "close frame received");
                // The first two payload bytes are the close code, big-endian, and the rest is a
                // UTF-8 reason; both go into mInfo.
                if (payload.length >= 2) {
                    final int code = ((payload[0] & 0xff) << 8) | (payload[1] & 0xff);
                    try {
                        mInfo.put("closeCode", code);
                        if (payload.length > 2) {
                            mInfo.put("closeReason", new String(payload, 2, payload.length - 2, StandardCharsets.UTF_8));
                        }
                    } catch (JSONException e) {
                    }
                }
                // Only the code is echoed back, or an empty payload if none came, before the
                // connection closes.
                sendFrame(OP_CLOSE, payload.length >= 2 ? new byte[]{payload[0], payload[1]} : new byte[0]);
                close();
                return;
            case OP_TEXT:
            case OP_BINARY:
                // A new text or binary frame while fragments are pending breaks the message order
                // and closes the connection.
                if (mFragments != null) {
                    Log.e(TAG, "new message inside a fragmented one");
                    close();
                    return;
                }
                if (fin) {
                    onMessage(opcode, payload);
                } else {
                    mFragments = new ByteArrayOutputStream();
                    mFragments.write(payload, 0, payload.length);
                    mFragmentsOpcode = opcode;
                }
                return;
            case OP_CONTINUATION:
                if (mFragments == null) {
                    Log.e(TAG, "continuation without a message");
                    close();
                    return;
                }
                mFragments.write(payload, 0, payload.length);
                // The reassembled size is checked after each continuation, because every frame on
                // its own can be under the limit.
                if (mFragments.size() > MAX_MESSAGE_SIZE) {
                    close();
                    return;
                }
                if (fin) {
                    final byte[] message = mFragments.toByteArray();
                    mFragments = null;
                    // The complete message takes the opcode of its first frame.
                    onMessage(mFragmentsOpcode, message);
                }
                return;
            default:
                Log.e(TAG, "unknown opcode " + opcode);
                close();
        }
    }

    /**
     * A complete WebSocket message of the SLDP session.
     */
    private void onMessage(int opcode, byte[] message) {
        if (opcode == OP_TEXT) {
            Log.d(TAG, "text message: " + new String(message, StandardCharsets.UTF_8));
        } else {
            Log.v(TAG, "binary message of " + message.length + " bytes");
        }
    }

    /**
     * Sends one final frame; a client masks every frame with a fresh key.
     */
    private void sendFrame(int opcode, byte[] payload) {
        final int length = payload.length;
        // A 2-, 4- or 10-byte header plus the 4-byte mask; a 200-byte payload needs a 208-byte
        // frame.
        final int header = length < 126 ? 2 : (length <= 0xffff ? 4 : 10);
        ByteBuffer frame = ByteBuffer.allocate(header + 4 + length);
        // The FIN bit is always set, so every sent frame is a whole message; the mask bit goes
        // into the length byte.
        frame.put((byte) (0x80 | opcode));
        if (length < 126) {
            frame.put((byte) (0x80 | length));
        } else if (length <= 0xffff) {
            frame.put((byte) (0x80 | 126));
            frame.putShort((short) length);
        } else {
            frame.put((byte) (0x80 | 127));
            frame.putLong(length);
        }
        byte[] mask = new byte[4];
        mRandom.nextBytes(mask);
        frame.put(mask);
        for (int i = 0; i < length; i++) {
            frame.put((byte) (payload[i] ^ mask[i & 3]));
        }
        try {
            Send(frame.array());
        } catch (IOException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            close();
        }
    }

    @Override
    StreamBuffer getStreamByStreamId(int streamId) {
        Log.d(TAG, String.format("getStreamByStreamId %d %d", connectionId_, streamId));
        return mStreams.get(streamId);
    }

    @Override
    Collection<StreamBuffer> getStreamInfo() {
        // Returns null rather than an empty collection when there are no streams, and otherwise a
        // snapshot list.
        return mStreams.isEmpty() ? null : new ArrayList<>(mStreams.values());
    }

    @Override
    synchronized void close() {
        // The state check makes close idempotent: only the first call closes the socket and
        // reports DISCONNECTED with mStatus, and readFrames stops once the state is CLOSED.
        if (mState != CONNECTION_STATE.CLOSED) {
            mState = CONNECTION_STATE.CLOSED;
            super.close();
            notifyOnStateChange(SldpPlayer.ConnectionState.DISCONNECTED, mStatus);
        }
    }
}
