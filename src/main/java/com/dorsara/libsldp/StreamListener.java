package com.dorsara.libsldp;

/**
 * Receiver of stream events of a connection. Calls come on the thread that caused them (the
 * connection thread, a renderer thread or the player's handler), never through a Handler.
 */
interface StreamListener {

    /**
     * The connection knows its streams; ConnectionManager.getStreamInfo lists them.
     */
    void onStreamInfoReceived(int connectionId);

    /**
     * The buffer got its first frame since it was (re)started and can be played.
     */
    void onBufferReady(StreamBuffer streamBuffer);

    /**
     * The buffer was stopped and its content dropped.
     */
    void onBufferRelease(StreamBuffer streamBuffer);

    /**
     * The player ran out of data of this buffer.
     */
    void onStarvation(StreamBuffer streamBuffer);

    /**
     * Less than 200 ms remain buffered.
     */
    void onCriticalBuffer(StreamBuffer streamBuffer, long bufferLevel);

    /**
     * Less than 500 ms remain buffered.
     */
    void onLowBuffer(StreamBuffer streamBuffer, long bufferLevel);
}
