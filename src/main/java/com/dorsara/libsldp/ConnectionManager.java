/*
 * Tracks each player connection under an integer id and routes work and callbacks for it. SRT
 * connections are started directly. Icecast, RTMP and SLDP connections are queued and driven by
 * one background thread that runs a shared NIO selector loop. On each pass that loop hands ready
 * keys to the attached TcpConnection. On its own timers it then connects queued connections,
 * triggers senders whose send buffer is empty, applies play and cancel requests batched by
 * playStream and cancelStream, and checks inactivity. Events from connections are posted to the
 * Handler of the registered listener or stream callback, and removing the last connection stops
 * the thread.
 */
package com.dorsara.libsldp;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.dorsara.libsrtsender.SrtSender;

import java.io.IOException;
import java.net.URI;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

class ConnectionManager {
    /**
     * Built once when the class loads, so the selector opened in the constructor is shared by
     * every TCP connection.
     */
    static final ConnectionManager INSTANCE = new ConnectionManager();

    private static final String TAG = "ConnectionManager";
    /**
     * Holds both SRT and TCP connections under the ids from connectionIdCounter. Whether this map
     * is empty decides if releaseConnection stops the thread.
     */
    private final Map<Integer, Connection> connectionMap = new ConcurrentHashMap<>();
    /**
     * TCP connections that were created but not yet connected. Only processWaitingConnects drains
     * it, on the connection thread.
     */
    private final Queue<TcpConnection> connectionQueue = new ConcurrentLinkedQueue<>();
    private final Map<Integer, StreamListener> clientMap = new ConcurrentHashMap<>();
    private final Map<Integer, SldpPlayer.PlayerListener> listenerMap = new ConcurrentHashMap<>();
    private final Map<Integer, SldpPlayer.StreamCallback> callbackMap = new ConcurrentHashMap<>();
    /**
     * Pending play requests per connection id. This is a plain HashMap, so every access goes
     * through a synchronized method or the synchronized block in releaseConnection.
     */
    private final Map<Integer, Vector<Connection.PlayRequest>> playMap = new HashMap<>();
    /**
     * Pending cancel requests, with the same locking as playMap. They are applied by
     * processWaitingCommands after that method applies the plays.
     */
    private final Map<Integer, Vector<Integer>> cancelMap = new HashMap<>();
    private SrtSender mSrtSender;
    private Selector selector;
    private volatile Thread connectionThread;
    /**
     * Pre-incremented before each use, so the first id handed out is 1000001. Ids can therefore
     * never equal the -1 that the create methods return on failure.
     */
    private int connectionIdCounter = 1000000;
    private String userAgent = "SLDPLib/1.1.5";

    private long lastWaitingConnectsCheckTime;
    private long lastWaitingSendersCheckTime;
    private long lastWaitingCommandsCheckTime;
    private long lastInactivityCheckTime;

    /**
     * If Selector.open throws, only the stack trace is printed and selector stays null.
     */
    private ConnectionManager() {
        try {
            selector = Selector.open();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the SrtSender on the first SRT connection. If srtStartup returns -1, the sender is
     * cleaned up and the field is cleared so a later call tries again. The thrown exception turns
     * that case into a -1 result.
     */
    private int createSrtConnection(final StreamConfig config, final StreamListener callback,
                                    final SldpPlayer.PlayerListener listener,
                                    final SldpPlayer.StreamCallback streamCallback) {
        try {
            if (mSrtSender == null) {
                mSrtSender = new SrtSender();
                if (mSrtSender.srtStartup() == -1) {
                    mSrtSender.srtCleanup();
                    mSrtSender = null;
                    throw new Exception();
                }
            }
            // The incremented counter is both the connection id and the key for all four maps, and
            // it is also what the method returns.
            final SrtConnection connection = new SrtConnection(++connectionIdCounter, config.srtConfig);
            connectionMap.put(connectionIdCounter, connection);
            clientMap.put(connectionIdCounter, callback);
            listenerMap.put(connectionIdCounter, listener);
            // The stream callback is optional. Without it, the onAudio and onVideo methods find no
            // entry and drop the events.
            if (streamCallback != null) {
                callbackMap.put(connectionIdCounter, streamCallback);
            }
            // SRT connections are never queued or registered with the selector, so creating one
            // does not start the connection thread.
            connection.start();
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return connectionIdCounter;
    }

    private int createTcpConnection(final StreamConfig config, final StreamListener callback,
                                    final SldpPlayer.PlayerListener listener,
                                    final SldpPlayer.StreamCallback streamCallback) {
        final String url = config.uri;
        try {
            final URI uri = new URI(url);
            final String scheme = uri.getScheme();
            if (scheme == null) {
                Log.e(TAG, "failed to parse scheme, uri=" + uri);
                return -1;
            }
            final String host = uri.getHost();
            if (host == null) {
                Log.e(TAG, "failed to parse host, uri=" + uri);
                return -1;
            }
            final int port = uri.getPort() != -1 ? uri.getPort() : findDefaultPort(scheme);

            final TcpConnection.Config connectionConfig = new TcpConnection.Config();
            connectionConfig.connectionId = ++connectionIdCounter;
            connectionConfig.host = host;
            connectionConfig.port = port;
            connectionConfig.ssl = isSecure(scheme);

            final TcpConnection connection;
            switch (SldpPlayer.findScheme(url)) {
                case ICECAST:
                    final String userInfo = uri.getUserInfo();
                    if (userInfo != null) {
                        final String[] credentials = userInfo.split(":");
                        if (credentials.length == 2) {
                            connectionConfig.user = credentials[0];
                            connectionConfig.pass = credentials[1];
                        }
                    }
                    // Drops the leading slash, so /live.mp3 becomes live.mp3. An empty path makes
                    // substring(1) throw, and the catch below turns that into -1.
                    connectionConfig.stream = uri.getPath().substring(1);
                    connection = new IcecastConnection(connectionConfig);
                    break;
                case RTMP:
                case SLDP:
                    final String[] parts = url.split("/"); // rtmp://host:port/app/stream
                    if (parts.length < 5) {
                        Log.e(TAG, "failed to get app & stream, uri=" + uri);
                        return -1;
                    }
                    connectionConfig.app = parts[3];
                    for (int i = 4; i < parts.length - 1; ++i) {
                        // app may contain /
                        connectionConfig.app += "/";
                        connectionConfig.app += parts[i];
                    }

                    connectionConfig.stream = parts[parts.length - 1];
                    if (SldpPlayer.findScheme(url) == SldpPlayer.SCHEME.RTMP) {
                        connection = new RtmpConnection(connectionConfig);
                    } else {
                        // The steady delay uses the buffering time only when steady playback is
                        // requested, and is 0 otherwise.
                        connectionConfig.steadyDelayMs = config.steady ? config.bufferingMs : 0;
                        connection = new SldpConnection(connectionConfig);
                    }
                    break;
                default:
                    Log.e(TAG, "unsupported scheme=" + scheme);
                    return -1;
            }
            // The maps are filled before the connection is queued, so the id already resolves to
            // its listener when the connection thread connects it.
            connectionMap.put(connectionIdCounter, connection);
            clientMap.put(connectionIdCounter, callback);
            listenerMap.put(connectionIdCounter, listener);
            if (streamCallback != null) {
                callbackMap.put(connectionIdCounter, streamCallback);
            }
            // The thread is started before the connection is queued. wakeup makes the current
            // select return early instead of waiting up to 250 ms, but the queue is still drained
            // only once 500 ms have passed since the last drain.
            startConnectionThread();
            connectionQueue.add(connection);
            selector.wakeup();
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return connectionIdCounter;
    }

    /**
     * Returns -1 for any scheme not listed. Plain http defaults to 8000, not 80.
     */
    private static int findDefaultPort(String uri_scheme) {
        if (uri_scheme.equalsIgnoreCase("http")) {
            return 8000;
        } else if (uri_scheme.equalsIgnoreCase("https") ||
                   uri_scheme.equalsIgnoreCase("sldps") ||
                   uri_scheme.equalsIgnoreCase("wss") ||
                   uri_scheme.equalsIgnoreCase("rtmps")) {
            return 443;
        } else if (uri_scheme.equalsIgnoreCase("sldp") ||
                   uri_scheme.equalsIgnoreCase("ws")) {
            return 80;
        } else if (uri_scheme.equalsIgnoreCase("rtmp")) {
            return 1935;
        }
        return -1;
    }

    /**
     * The secure schemes are exactly the ones that findDefaultPort maps to port 443.
     */
    private static boolean isSecure(String scheme) {
        return scheme.equalsIgnoreCase("https") ||
               scheme.equalsIgnoreCase("sldps") ||
               scheme.equalsIgnoreCase("wss") ||
               scheme.equalsIgnoreCase("rtmps");
    }

    /**
     * Runs only when more than 2000 ms have passed, a strict comparison unlike the other timers.
     * It then asks the connection attached to every key registered with the selector to check
     * itself for inactivity.
     */
    private void processTimeout(long currentTime) {
        if (currentTime - lastInactivityCheckTime > 2_000) {
            Set<SelectionKey> keys = selector.keys();
            for (SelectionKey key : keys) {
                TcpConnection connection = (TcpConnection) key.attachment();
                if (connection == null) {
                    Log.e(TAG, "null connection");
                    continue;
                }
                connection.verifyInactivity();
            }
            lastInactivityCheckTime = currentTime;
        }
    }

    /**
     * Synchronized against playStream and cancelStream, which fill the same maps. Plays are
     * applied before cancels within a batch. Entries whose connection has already been removed are
     * discarded when the maps are cleared.
     */
    private synchronized void processWaitingCommands(long currentTime) {
        if (currentTime - lastWaitingCommandsCheckTime < 1000) {
            return;
        }
        lastWaitingCommandsCheckTime = currentTime;
        for (int connectionId : playMap.keySet()) {
            Connection connection = connectionMap.get(connectionId);
            if (connection != null) {
                connection.playStreams(playMap.get(connectionId));
            }
        }
        playMap.clear();
        for (int connectionId : cancelMap.keySet()) {
            Connection connection = connectionMap.get(connectionId);
            if (connection != null) {
                connection.cancelStreams(cancelMap.get(connectionId));
            }
        }
        cancelMap.clear();
    }

    /**
     * Connects every queued connection at most every 500 ms. An IOException from connect
     * propagates and ends the selector loop.
     */
    private void processWaitingConnects(long currentTime) throws IOException {
        if (currentTime - lastWaitingConnectsCheckTime < 500) {
            return;
        }
        lastWaitingConnectsCheckTime = currentTime;

        while (true) {
            TcpConnection tcpConnection = connectionQueue.poll();
            if (tcpConnection == null) {
                break;
            }
            tcpConnection.connect();
        }
    }

    /**
     * Runs at most every 200 ms, and skips keys that are invalid or have no attached connection.
     */
    private void processWaitingSenders(long currentTime) {
        // check only 5 times per second
        if (currentTime - lastWaitingSendersCheckTime < 200) {
            return;
        }
        lastWaitingSendersCheckTime = currentTime;

        Set<SelectionKey> keys = selector.keys();
        for (SelectionKey key : keys) {
            if (!key.isValid()) {
                continue;
            }

            TcpConnection connection = (TcpConnection) key.attachment();
            if (connection == null) {
                Log.e(TAG, "null connection");
                continue;
            }

            // only connections with an empty send buffer are triggered
            if (connection.getSendBufferRemaining() != 0) {
                continue;
            }
            connection.onSend();
        }
    }

    /**
     * The check times start at 0, so without this reset every periodic task would fire on the
     * first loop pass. After the reset each task waits its full interval.
     */
    private void resetTimers() {
        long currentTime = SystemClock.uptimeMillis();
        lastWaitingConnectsCheckTime = currentTime;
        lastWaitingSendersCheckTime = currentTime;
        lastWaitingCommandsCheckTime = currentTime;
        lastInactivityCheckTime = currentTime;
    }

    /**
     * Does nothing while a thread exists. The field is cleared either by stopConnectionThread or
     * when the loop dies on an IOException.
     */
    private void startConnectionThread() {
        if (connectionThread != null) {
            return;
        }

        resetTimers();
        connectionThread = new Thread() {
            @Override
            public void run() {
                Log.v(TAG, "connectionThread started");
                try {
                    while (!isInterrupted()) {
                        // The 250 ms timeout keeps the periodic tasks below running even when no
                        // channel has events.
                        selector.select(250L);

                        Set<SelectionKey> selectedKeys = selector.selectedKeys();
                        for (final SelectionKey key : selectedKeys) {
                            if (!key.isValid()) {
                                continue;
                            }

                            final TcpConnection connection = (TcpConnection) key.attachment();
                            if (connection == null) {
                                Log.e(TAG, "connection is null");
                                break;
                            }
                            connection.processEvent(key);
                        }
                        // The selector never removes handled keys from the selected set on its
                        // own. Without this clear, the same events would be dispatched again on
                        // the next pass.
                        selectedKeys.clear();

                        final long currentTime = SystemClock.uptimeMillis();
                        processWaitingConnects(currentTime);
                        processWaitingSenders(currentTime);
                        processWaitingCommands(currentTime);
                        processTimeout(currentTime);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e(TAG, "connectionThread failed");
                    // The next TCP connection starts a new thread.
                    connectionThread = null;
                }
            }
        };
        connectionThread.start();
    }

    /**
     * interrupt sets the flag that the loop checks and makes a blocking select return. join then
     * waits for the loop to finish. If the caller is interrupted while waiting, its interrupt flag
     * is restored, and the field is cleared in every case.
     */
    private void stopConnectionThread() {
        if (connectionThread != null) {
            Log.v(TAG, "stop connectionThread");
            try {
                connectionThread.interrupt();
                connectionThread.join();
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            } finally {
                connectionThread = null;
            }
            Log.v(TAG, "connectionThread stopped");
        }
    }

    /**
     * Only queues the cancel; processWaitingCommands applies it within about a second. Requests
     * for unknown ids are ignored.
     */
    synchronized void cancelStream(int connectionId, int streamId) {
        if (!connectionMap.containsKey(connectionId)) {
            return;
        }

        if (!cancelMap.containsKey(connectionId)) {
            cancelMap.put(connectionId, new Vector<>());
        }
        cancelMap.get(connectionId).add(streamId);
    }

    /**
     * Returns the new connection id, or -1 if the URI has no scheme or anything throws. Only the
     * SRT scheme takes the SRT path; every other scheme goes through createTcpConnection, which
     * rejects unsupported ones.
     */
    int createConnection(final StreamConfig config, final StreamListener callback,
                         final SldpPlayer.PlayerListener listener,
                         final SldpPlayer.StreamCallback streamCallback) {
        Log.v(TAG, config.toString());
        try {
            final URI uri = new URI(config.uri);
            final String scheme = uri.getScheme();
            if (scheme == null) {
                return -1;
            }
            if (SldpPlayer.findScheme(config.uri) != SldpPlayer.SCHEME.SRT) {
                return createTcpConnection(config, callback, listener, streamCallback);
            } else {
                return createSrtConnection(config, callback, listener, streamCallback);
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

        return -1;
    }

    /**
     * Returns 0 for an unknown id, the same as for a connection that has received nothing.
     */
    long getBytesRecv(int connectionId) {
        final Connection connection = connectionMap.get(connectionId);
        if (connection == null) {
            return 0;
        }
        return connection.getBytesRecv();
    }

    /**
     * Returns 0 for an unknown id.
     */
    long getBytesSent(int connectionId) {
        final Connection connection = connectionMap.get(connectionId);
        if (connection == null) {
            return 0;
        }
        return connection.getBytesSent();
    }

    Selector getSelector() {
        return selector;
    }

    SrtSender getSrtSender() {
        return mSrtSender;
    }

    SldpPlayer.StreamCallback getStreamCallback(int connectionId) {
        return callbackMap.get(connectionId);
    }

    /**
     * Never returns null. An unknown id or a connection with no stream info yields an empty list.
     */
    Collection<StreamBuffer> getStreamInfo(int connectionId) {
        final Collection<StreamBuffer> streamInfo;
        final Connection connection = connectionMap.get(connectionId);
        streamInfo = (connection != null) ? connection.getStreamInfo() : null;
        return streamInfo != null ? streamInfo : new ArrayList<>();
    }

    StreamListener getStreamListener(int connectionId) {
        return clientMap.get(connectionId);
    }

    /**
     * Returns UNKNOWN both for an unknown connection id and for a stream id the connection does
     * not have.
     */
    SldpPlayer.StreamType getStreamType(int connectionId, int streamId) {
        final Connection connection = connectionMap.get(connectionId);
        StreamBuffer streamBuffer = null;
        if (connection != null) {
            streamBuffer = connection.getStreamByStreamId(streamId);
        }
        if (streamBuffer != null) {
            return  streamBuffer.getType();
        }
        return SldpPlayer.StreamType.UNKNOWN;
    }

    String getUserAgent() {
        return userAgent;
    }

    /**
     * The log line is written before the lookup, so it appears even when the event is dropped for
     * lack of a listener or Handler. Otherwise the listener runs on its Handler's thread.
     */
    void notifyOnStateChange(final int connectionId, final SldpPlayer.ConnectionState connectionState,
                             final SldpPlayer.Status status, final JSONObject params) {
        Log.d(TAG, String.format("onConnectionStateChanged: id=%d state=%s status=%s", connectionId, connectionState, status));
        final SldpPlayer.PlayerListener listener = listenerMap.get(connectionId);
        if (listener == null) {
            return;
        }
        final Handler handler = listener.getHandler();
        if (handler == null) {
            return;
        }
        handler.post(() -> listener.onConnectionStateChanged(connectionId, connectionState, status, params));
    }

    /**
     * Same delivery pattern as the other event methods. The config array is passed to the posted
     * lambda by reference.
     */
    void onAudioFormat(final int connectionId, final String codecName, final int channelCount,
                       final byte[] config) {
        final SldpPlayer.StreamCallback callback = callbackMap.get(connectionId);
        if (callback == null) {
            return;
        }
        final Handler handler = callback.getHandler();
        if (handler == null) {
            return;
        }
        handler.post(() -> callback.onAudioFormat(connectionId, codecName, channelCount, config));
    }

    /**
     * Each frame becomes one posted message on the callback's Handler. It is dropped if there is
     * no callback or no Handler.
     */
    void onAudioFrame(final int connectionId, final long time, final byte[] data) {
        final SldpPlayer.StreamCallback callback = callbackMap.get(connectionId);
        if (callback == null) {
            return;
        }
        final Handler handler = callback.getHandler();
        if (handler == null) {
            return;
        }
        handler.post(() -> callback.onAudioFrame(connectionId, time, data));
    }

    /**
     * Raw ICY metadata bytes are forwarded unchanged to the player listener, not to the stream
     * callback.
     */
    void onIcyMeta(final int connectionId, final byte[] meta) {
        final SldpPlayer.PlayerListener listener = listenerMap.get(connectionId);
        if (listener == null) {
            return;
        }
        final Handler handler = listener.getHandler();
        if (handler == null) {
            return;
        }
        handler.post(() -> listener.onIcyMeta(connectionId, meta));
    }

    /**
     * RTMP metadata goes to the player listener through its Handler, like connection state
     * changes.
     */
    void onRtmpMeta(final int connectionId, final JSONObject meta) {
        final SldpPlayer.PlayerListener listener = listenerMap.get(connectionId);
        if (listener == null) {
            return;
        }
        final Handler handler = listener.getHandler();
        if (handler == null) {
            return;
        }
        handler.post(() -> listener.onRtmpMeta(connectionId, meta));
    }

    /**
     * Forwards all parameter sets and the config as given. The posted lambda keeps references to
     * the arrays until it runs.
     */
    void onVideoFormat(final int connectionId, final String codecName, final int codecId,
                       final byte[] sps, final byte[] pps, final byte[] vps, final byte[] config) {
        final SldpPlayer.StreamCallback callback = callbackMap.get(connectionId);
        if (callback == null) {
            return;
        }
        final Handler handler = callback.getHandler();
        if (handler == null) {
            return;
        }
        handler.post(() -> callback.onVideoFormat(connectionId, codecName, codecId, sps, pps, vps, config));
    }

    /**
     * Forwards the presentation time, the composition offset and the key-frame flag unchanged.
     */
    void onVideoFrame(final int connectionId, final long pts, final int compositionTimeStamp, final byte[] data,
                      final boolean keyFrame) {
        final SldpPlayer.StreamCallback callback = callbackMap.get(connectionId);
        if (callback == null) {
            return;
        }
        final Handler handler = callback.getHandler();
        if (handler == null) {
            return;
        }
        handler.post(() -> callback.onVideoFrame(connectionId, pts, compositionTimeStamp, data, keyFrame));
    }

    /**
     * Queues one play request for processWaitingCommands. Requests for ids not in connectionMap
     * are ignored.
     */
    synchronized void playStream(int connectionId, Connection.PlayRequest stream) {
        if (!connectionMap.containsKey(connectionId)) {
            return;
        }

        if (!playMap.containsKey(connectionId)) {
            playMap.put(connectionId, new Vector<>());
        }
        playMap.get(connectionId).add(stream);
    }

    /**
     * Unlike playStream, this applies the requests immediately on the calling thread while holding
     * the manager's lock.
     */
    synchronized void playStreams(int connectionId, Vector<Connection.PlayRequest> streams) {
        if (!connectionMap.containsKey(connectionId)) {
            return;
        }

        final Connection connection = connectionMap.get(connectionId);
        if (connection != null) {
            connection.playStreams(streams);
        }
    }

    /**
     * Pending commands are removed first under the lock, so processWaitingCommands cannot apply
     * them to a released id. The connection is taken out of the map before release, so later
     * lookups miss it.
     */
    void releaseConnection(int connectionId) {
        synchronized (this) {
            playMap.remove(connectionId);
            cancelMap.remove(connectionId);
        }

        final Connection connection = connectionMap.remove(connectionId);
        if (connection != null) {
            connection.release();
        }
        clientMap.remove(connectionId);
        listenerMap.remove(connectionId);
        callbackMap.remove(connectionId);

        // The thread stops when no connection of any kind remains.
        if (connectionMap.isEmpty()) {
            stopConnectionThread();
        }
    }

    /**
     * Affects only connections that call getUserAgent after this change.
     */
    void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }
}
