package com.dorsara.libsldp;

import android.util.Log;

import java.util.Collection;
import java.util.Vector;

import org.json.JSONObject;

/**
 * One connection to a media server, known to ConnectionManager by its id. It owns the
 * StreamBuffers of the streams it receives and reports its state through the manager.
 */
abstract class Connection {
    private static final String TAG = "Connection";

    /**
     * A request to (re)start one stream of the connection: from offsetMs (0 for live), for
     * durationMs (0 for no end; a probe uses a limited duration).
     */
    static class PlayRequest {
        final int streamId;

        PlayRequest(int streamId, int offsetMs, int durationMs) {
            this.streamId = streamId;
        }
    }

    int connectionId_;
    /**
     * Details sent along with state changes, e.g. the HTTP status of a refused request.
     */
    final JSONObject mInfo = new JSONObject();

    abstract long getBytesRecv();

    abstract long getBytesSent();

    abstract StreamBuffer getStreamByStreamId(int streamId);

    /**
     * The streams of the connection, or null while none is known.
     */
    abstract Collection<StreamBuffer> getStreamInfo();

    /**
     * Closes the connection for good.
     */
    abstract void release();

    /**
     * The server sends its streams without being asked, so playing a stream only makes its
     * buffer take frames again.
     */
    void playStreams(Vector<PlayRequest> requests) {
        for (PlayRequest request : requests) {
            final StreamBuffer buffer = getStreamByStreamId(request.streamId);
            if (buffer == null) {
                Log.w(TAG, "play: no stream " + request.streamId);
                continue;
            }
            if (buffer.getState() != StreamBuffer.STATE.PLAY) {
                buffer.reset();
                buffer.setState(StreamBuffer.STATE.PLAY);
            }
        }
    }

    /**
     * Stops the buffers of the streams; each released buffer is reported to the StreamListener.
     */
    void cancelStreams(Vector<Integer> streamIds) {
        for (int streamId : streamIds) {
            final StreamBuffer buffer = getStreamByStreamId(streamId);
            if (buffer == null) {
                continue;
            }
            releaseBuffer(buffer);
        }
    }

    /**
     * Stops one buffer, drops its frames and reports it released.
     */
    void releaseBuffer(StreamBuffer buffer) {
        buffer.setState(StreamBuffer.STATE.STOP);
        buffer.reset();
        final StreamListener listener = ConnectionManager.INSTANCE.getStreamListener(connectionId_);
        if (listener != null) {
            listener.onBufferRelease(buffer);
        }
    }

    void notifyOnStateChange(SldpPlayer.ConnectionState state, SldpPlayer.Status status) {
        ConnectionManager.INSTANCE.notifyOnStateChange(connectionId_, state, status, mInfo);
    }

    /**
     * Tells the StreamListener that getStreamInfo now lists the streams.
     */
    void onStreamInfoReceived() {
        final StreamListener listener = ConnectionManager.INSTANCE.getStreamListener(connectionId_);
        if (listener != null) {
            listener.onStreamInfoReceived(connectionId_);
        }
    }
}
