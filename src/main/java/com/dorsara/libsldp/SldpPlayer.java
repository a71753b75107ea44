/*
 * Drives playback of one live stream. It opens a single connection through ConnectionManager and
 * receives that connection's buffer callbacks as a StreamListener. Once the variant list arrives
 * it builds a Player and hands it ready audio and video buffers. For SLDP URIs with automatic ABR,
 * a Timer thread also runs a bandwidth probe: a higher video variant is fetched for a short window
 * alongside the current one, and the measured throughput decides whether to move up, probe again
 * with a longer window, or step down. The timer, the HandlerThread and the listener callbacks all
 * share mState, mProbeStep, mVideoStream and mNextVideoStream. Callers set the surface, listener
 * and callback before createStream; after release() every guarded method throws
 * IllegalStateException.
 */
package com.dorsara.libsldp;

import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Use it to play a stream.
 */
public class SldpPlayer implements StreamListener {
    private static final String TAG = "SldpPlayer";
    /**
     * Length in ms of the first probe window. Each retry on the same candidate doubles it, and it
     * is reset to this value whenever a probe ends or moves on to another variant.
     */
    private static final int START_PROBE_DURATION = 1000;
    @SuppressWarnings("ConstantName")
    private static final int INITIAL_DELAY = 5000;
    /**
     * Period in ms between runs of the probe timer.
     */
    private static final int QUERY_PERIOD = 1000;
    /**
     * Probe windows double while they are below this bound, so they run 1000, 2000, 4000 and 8000
     * ms before the probe moves on to the next higher variant.
     */
    private static final int MAX_PROBE_DURATION = 5000;

    /**
     * Listener
     */
    public interface PlayerListener {

        /* Must return handler, on which all listener functions will be called */
        Handler getHandler();

        /**
         * State of sldp connection
         * @param connectionId Connection identifier
         * @param state State of connection to the server
         * @param status Status code
         * @param meta Connection metadata
         */
        void onConnectionStateChanged(int connectionId, ConnectionState state, Status status, JSONObject meta);

        /**
         * ICY metadata
         * @param connectionId Connection identifier
         * @param data Raw metadata
         */
        void onIcyMeta(int connectionId, byte[] data);

        /**
         * Stream state
         * @param state State of stream
         * @param status Status code
         * @param meta Connection metadata
         */
        void onPlaybackStateChanged(PlaybackState state, Status status, String meta);

        /**
         * Metadata of RTMP stream
         * @param connectionId Connection identifier
         * @param meta Metadata
         */
        void onRtmpMeta(int connectionId, JSONObject meta);
    }

    /**
     * Receiver of media formats and frames
     */
    public interface StreamCallback {

        /* Must return handler, on which all callback functions will be called */
        Handler getHandler();

        void onAudioFormat(int connectionId, String mimeType, int channelCount, byte[] csd0);

        void onAudioFrame(int connectionId, long pts, byte[] data);

        void onVideoFormat(int connectionId, String mimeType, int codecId, byte[] sps, byte[] pps, byte[] additional, byte[] csd2);

        void onVideoFrame(int connectionId, long pts, int compositionTimeStamp, byte[] data, boolean keyFrame);
    }

    /**
     * Video playback size
     */
    public static class Size {
        public int width;
        public int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public String toString() {
            // Formats as width x height, e.g. 1280x720; Locale.ENGLISH keeps the digits ASCII
            // whatever the device locale is.
            return String.format(Locale.ENGLISH, "%1$dx%2$d", width, height);
        }

        public double getRatio() {
            // Casting to double before dividing makes 1920x1080 give about 1.778 rather than 1; a
            // zero height yields Infinity or NaN, not an exception.
            return (double)width / height;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Size size = (Size)o;

            if (width != size.width) return false;
            return height == size.height;
        }
    }

    /**
     * Stream type
     */
    public enum StreamType {
        UNKNOWN,
        VIDEO,
        AUDIO
    }

    /**
     * Stream information
     */
    public static class StreamInfo {
        public int id;
        public StreamType type;
        public Size size; // video only
        public int bandwidth;
        public String mimeType;
    }

    /**
     * Requested playback mode
     */
    public enum Mode {
        AUDIO_VIDEO, // play audio and video simultaneously
        VIDEO_ONLY, // play video only
        AUDIO_ONLY // play audio only
    }

    /**
     * ABR and manual flow control
     */
    public enum AbrMode {
        AUTOMATIC, // stream selection is controlled by player
        MANUAL // player is only listening to the playStream() method
    }

    public enum DrmType {
        NONE,
        WIDEVINE,
        CLEARKEY,
        PLAYREADY,
    }

    /**
     * State of sldp connection
     */
    public enum ConnectionState {
        INITIALIZED,
        CONNECTED,
        SETUP,
        PLAY,
        DISCONNECTED,
        STEADY_SUPPORT_CHECK,
    }

    /**
     * Player playback state
     */
    public enum PlaybackState {
        BUFFERING,
        PLAYING,
        UPDATING_VIDEO,
        FAILED,
    }

    /**
     * Status code
     */
    public enum Status {
        SUCCESS,
        CONN_FAIL,           // Connection refused, wrong address?
        AUTH_FAIL,           // Credentials not accepted
        HANDSHAKE_FAIL,      // Handshake error
        CODEC_ERROR,         // media data incompatible with selected codecs
        NO_VIDEO_TRACK,      // video wanted, but audio only stream received
        NO_AUDIO_TRACK,      // audio wanted, but video only stream received
        NO_DATA,             // no video or audio data received
        UNKNOWN_FAIL,        // unspecified failure
        STEADY_UNSUPPORTED,  // "steady" playback mode not supported
    }

    /**
     * Internal ABR state that onBufferReady and onBufferRelease branch on: PLAY_ONE while one
     * video variant plays, WILL_SWITCH while a full-play request for another variant is pending,
     * and PROBE while a higher variant is fetched for measurement.
     */
    private enum STATE {
        INITIAL,
        PLAY_ONE,
        WILL_SWITCH,
        WILL_GO_DOWN,
        STARVATION,
        PROBE,
    }

    /**
     * Transport family derived from the URI by findScheme. It decides the player class and whether
     * SLDP play requests and probing are issued.
     */
    enum SCHEME {
        RTMP,
        SLDP,
        ICECAST,
        SRT,
        UNKNOWN,
    }

    /**
     * Progress of the probe timer. INITIAL picks a candidate, IN_PROGRESS and DO_NEXT measure, and
     * DONE and SUSPENDED make the timer skip its run; resumeProbe restores INITIAL after a delay.
     */
    private enum STEP {
        INITIAL,
        IN_PROGRESS,
        DO_NEXT,
        DONE,
        SUSPENDED,
    }

    // private members
    private Handler mHandler;
    /**
     * Thread whose Looper backs mHandler; the constructor starts it and release() stops it.
     */
    private HandlerThread mHandlerThread;
    private Surface mSurface;
    private Timer mTimer;
    private PlayerListener mListener;
    private StreamCallback mCallback;
    /**
     * Video variant currently handed to the player; probing measures against it.
     */
    private StreamBuffer mVideoStream;
    private StreamBuffer mAudioStream;
    /**
     * Higher variant being fetched for a probe, or null when no probe candidate is active.
     */
    private StreamBuffer mNextVideoStream;
    private Player mPlayer;
    /**
     * Kept so that a player built later starts at the last volume that was set.
     */
    private float mGain = 1.0f;
    private STEP mProbeStep = STEP.INITIAL;

    /**
     * Per-connection state keyed by the id from ConnectionManager. createStream fills all three
     * maps together, and releaseConnection and release clear them together.
     */
    private Map<Integer, StreamConfig> mConnections = new ConcurrentHashMap<>();
    /**
     * Video variants are sorted by ResolutionComparator and audio variants by BandwidthComparator,
     * so higher, lower and floor return neighbouring variants.
     */
    private Map<Integer, NavigableSet<StreamBuffer>> mVideos = new ConcurrentHashMap<>();
    private Map<Integer, NavigableSet<StreamBuffer>> mAudios = new ConcurrentHashMap<>();

    private int mProbeDuration = START_PROBE_DURATION;
    private STATE mState = STATE.INITIAL;

    /**
     * CTOR
     */
    public SldpPlayer() {
        // All handler work runs on this thread: the delayed probe start, resumeProbe, the delayed
        // switch down, and the players, which receive mHandler.
        mHandlerThread = new HandlerThread("com.dorsara.sldp_player");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    /**
     * Starts the probe timer only when ABR can act: the mode is not audio-only, ABR is automatic,
     * and there are at least two video variants. The task runs on the Timer thread every
     * QUERY_PERIOD after INITIAL_DELAY. It does nothing without a current video variant, while
     * suspended or done, or when already on the highest variant. From INITIAL it requests the next
     * higher stopped variant for mProbeDuration and enters PROBE; onBufferReady then starts the
     * metric windows that later rounds read.
     */
    private void maybeStartProbe(final int connectionId) {
        StreamConfig streamConfig = mConnections.get(connectionId);
        NavigableSet<StreamBuffer> videos = mVideos.get(connectionId);
        if (streamConfig == null || videos == null) return;

        if (streamConfig.mode == Mode.AUDIO_ONLY || streamConfig.abrMode == AbrMode.MANUAL || videos.size() < 2) {
            Log.v(TAG,
                  "Probe not started; mode="
                          + streamConfig.mode
                          + "; abr="
                          + streamConfig.abrMode
                          + "; videos count="
                          + videos.size());
            return;
        }

        // A new Timer is created on each call; releaseConnection and release cancel the one held
        // in this field.
        mTimer = new Timer();
        mProbeStep = STEP.INITIAL;
        mTimer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {

                        if (mVideoStream == null)
                            return;

                        if (mProbeStep == STEP.SUSPENDED)
                            return;

                        if (mProbeStep == STEP.DONE)
                            return;

                        // Being on the top variant resets the step, so probing can start again if
                        // playback later moves below it.
                        if (mVideoStream == findHigest(connectionId)) {
                            // no need for probing
                            mProbeStep = STEP.INITIAL;
                            return;
                        }

                        if (mProbeStep == STEP.INITIAL) {

                            if (mVideoStream == null)
                                return;

                            // Only the variant one step up is probed, and only while its buffer is
                            // in STOP state.
                            StreamBuffer tmpStream = findHigher(mVideoStream);
                            if (tmpStream.getState() == StreamBuffer.STATE.STOP) {
                                Log.d(TAG, "Want probe from " + mVideoStream.getStream() + " to " + tmpStream.getStream() + " for " + mProbeDuration);
                                mState = STATE.PROBE;
                                mProbeStep = STEP.IN_PROGRESS;
                                // The last PlayRequest argument carries the probe window; this
                                // class passes 0 there for continuous playback.
                                ConnectionManager.INSTANCE.playStream(connectionId,
                                        new Connection.PlayRequest(tmpStream.getStreamId(), 0, mProbeDuration));
                            }

                        } else {
                            // The handler and connection threads change these fields, so this
                            // round reads each of them once.
                            final StreamBuffer current = mVideoStream;
                            final StreamBuffer next = mNextVideoStream;
                            if (current == null || next == null)
                                return;

                            final Metrics vm = current.metrics();
                            final Metrics nvm = next.metrics();

                            // Both buffers must have finished their window before the results are
                            // read; otherwise the next round checks again.
                            if (nvm.isProbeDone() && vm.isProbeDone()) {

                                vm.onGetProbeResults();
                                nvm.onGetProbeResults();

                                // Dividing bytes by 128 gives kilobits. Bandwidth uses the real
                                // elapsed time and rate uses the requested window. Example:
                                // 250,000 bytes in a 1000 ms window that took 1250 ms give
                                // 250000/128/1.25 ≈ 1562 kbit/s bandwidth and ≈ 1953 kbit/s rate.
                                final double bandwidth = vm.bytesProbe / 128.0 / (vm.getProbeRealTimeMs() / 1000.0);
                                final double rate = vm.bytesProbe / 128.0 / (vm.probeDurationMs / 1000.0);
                                final double bandwidth2 = nvm.bytesProbe / 128.0 / (nvm.getProbeRealTimeMs() / 1000.0);
                                final double rate2 = nvm.bytesProbe / 128.0 / (nvm.probeDurationMs / 1000.0);
                                Log.d(TAG, current.getStream() + " Bandwidth_probe: " + (int) bandwidth);
                                Log.d(TAG, current.getStream() + " Rate_probe: " + (int) rate);
                                Log.d(TAG, next.getStream() + " Bandwidth2_probe: " + (int) bandwidth2);
                                Log.d(TAG, next.getStream() + " Rate2_probe: " + (int) rate2);
                                Log.d(TAG, "bw: " + (int) (bandwidth + bandwidth2) + " Rate: " + (int) rate);
                                // If both streams together arrived slower than the current
                                // variant's own rate, the probe ends and finalizeProbe may step
                                // down. Example: 900 + 800 kbit/s measured against a 2000 kbit/s
                                // rate ends it.
                                if ((bandwidth + bandwidth2) < rate) {
                                    finalizeProbe(connectionId);
                                    return;
                                }

                                // Probes the same candidate again with a doubled window.
                                // Cancelling it makes onBufferRelease, in PROBE with DO_NEXT,
                                // request it again with the new mProbeDuration.
                                if (mProbeDuration < MAX_PROBE_DURATION) {
                                    mProbeStep = STEP.DO_NEXT;
                                    mProbeDuration *= 2;
                                    next.cancel();
                                } else {

                                    // get higher
                                    StreamBuffer tmp = findHigher(next);

                                    if (tmp != null && (streamConfig.resolutionLimit == null || streamConfig.resolutionLimit.height >= tmp.getSize().height)) {
                                        mProbeDuration = START_PROBE_DURATION;

                                        mProbeStep = STEP.DO_NEXT;
                                        next.cancel();

                                        // The new candidate is requested straight away with a
                                        // fresh 1000 ms window.
                                        mNextVideoStream = tmp;

                                        ConnectionManager.INSTANCE.playStream(connectionId,
                                                new Connection.PlayRequest(tmp.getStreamId(), 0, mProbeDuration));
                                    } else {
                                        // No higher variant is allowed, so the probed one is
                                        // committed. Cancelling it with WILL_SWITCH and DONE makes
                                        // onBufferRelease clear mNextVideoStream and request it
                                        // for full playback; onBufferReady then plays it as the
                                        // main video.
                                        mProbeDuration = START_PROBE_DURATION;

                                        // will cancel mNextVideoStream
                                        mState = STATE.WILL_SWITCH;
                                        mProbeStep = STEP.DONE;
                                        next.cancel();
                                    }
                                }
                            }
                        }

                    }
                }
                , INITIAL_DELAY, QUERY_PERIOD);
    }

    /**
     * Ends a probe whose throughput fell short or that hit a critical buffer level. The variant
     * one step below the probed candidate is chosen. If it differs from the current variant, a
     * switch to it is requested after 4 s and probing resumes after 100 s. Otherwise the candidate
     * is dropped and probing resumes after 25 s.
     */
    private void finalizeProbe(int connectionId) {
        Log.d(TAG, "finalizeProbe");

        final StreamBuffer tmp = findLower(mNextVideoStream);

        if (tmp != null && !mVideoStream.equals(tmp)) {

            mProbeDuration = START_PROBE_DURATION;
            mProbeStep = STEP.DONE;

            // Cleared before the delayed switch, so the suspendProbe call that the switch makes
            // finds nothing to cancel and mProbeStep stays DONE until resumeProbe runs.
            mNextVideoStream.cancel();
            mNextVideoStream = null;

            resumeProbe(100 * 1000);
            // switch to the lower variant after a short delay
            mHandler.postDelayed(() -> playStreamInternal(connectionId, tmp.getStreamId()), 4 * 1000);

        } else {
            suspendProbe();
            resumeProbe(25 * 1000);
        }
    }

    private void cancelActiveBuffer() {
        if (mVideoStream != null) {
            Log.d(TAG, "Cancelled " + mVideoStream.getStream());
            mVideoStream.cancel();
            mVideoStream = null;
        }
    }

    /**
     * True only for video-only playback on a device whose manufacturer is not Samsung
     * (case-insensitive); createPlayer then falls back to PlayerV16.
     */
    private boolean isMediaSyncBanned(Mode mode) {

        if (mode == Mode.VIDEO_ONLY) {
            // video-only playback uses the MediaSync based player on Samsung devices only
            return !Build.MANUFACTURER.equalsIgnoreCase("samsung");
        }

        return false;
    }

    /**
     * Picks PlayerV16 for Icecast URIs, when disableMediaSyncApi is set, or when isMediaSyncBanned
     * says so, and PlayerV23 otherwise. It then copies every playback setting from the config,
     * plus the saved gain. The largest video variant's size becomes the maximum video size; with
     * no video variants that setting is left unset.
     */
    private Player createPlayer(int connectionId, Surface surface, StreamConfig streamConfig) {
        Player player;

        final SCHEME scheme = findScheme(streamConfig.uri);
        Log.d(TAG, "scheme=" + scheme);

        Log.d(TAG, "audio/video mode=" + streamConfig.mode);
        if (scheme == SCHEME.ICECAST || streamConfig.disableMediaSyncApi) {
            player = createPlayerV16(streamConfig);
        } else if (isMediaSyncBanned(streamConfig.mode)) {
            player = createPlayerV16(streamConfig);
        } else {
            player = createPlayerV23(streamConfig);
        }

        // mListener is read now, so a listener set after this call does not reach this player.
        player.setListener(mListener);
        player.setBuffering(streamConfig.bufferingMs);
        player.setThreshold(streamConfig.thresholdMs);
        player.setSurface(surface);
        player.setMode(streamConfig.mode);
        player.setVolume(mGain);
        player.setSteadyMode(streamConfig.steady);
        player.setUsage(streamConfig.usage);
        player.setContentType(streamConfig.contentType);
        player.setCapturePolicy(streamConfig.capturePolicy);

        StreamBuffer highSrc = findHigest(connectionId);
        if (highSrc != null) {
            player.setMaxVideoSize(highSrc.getSize());
        }

        return player;
    }

    private PlayerV23 createPlayerV23(StreamConfig streamConfig) {

        return new PlayerV23(mHandler);
    }

    private PlayerV16 createPlayerV16(StreamConfig streamConfig) {

        return new PlayerV16(mHandler);
    }

    /**
     * Neighbour one step up in the same connection's sorted video set, or null at the top or after
     * the connection has been removed.
     */
    private StreamBuffer findHigher(StreamBuffer src) {
        NavigableSet<StreamBuffer> videos = mVideos.get(src.getConnectionId());
        if (videos == null) return null;
        return videos.higher(src);
    }

    /**
     * Neighbour one step down in the same sorted set, or null at the bottom or for a removed
     * connection.
     */
    private StreamBuffer findLower(StreamBuffer src) {
        NavigableSet<StreamBuffer> videos = mVideos.get(src.getConnectionId());
        if (videos == null) return null;
        return videos.lower(src);
    }

    /**
     * First element in comparator order. The set must not be empty, since iterator().next() throws
     * NoSuchElementException otherwise.
     */
    private StreamBuffer findLowest(int connectionId) {
        NavigableSet<StreamBuffer> videos = mVideos.get(connectionId);
        if (videos == null) return null;

        return videos.iterator().next();
    }

    /**
     * Last element in comparator order, or null for an empty set or a removed connection.
     */
    private StreamBuffer findHigest(int connectionId) {
        NavigableSet<StreamBuffer> videos = mVideos.get(connectionId);
        if (videos == null) return null;

        return videos.descendingIterator().hasNext() ? videos.descendingIterator().next() : null;
    }

    static SCHEME findScheme(String url) {
        String scheme = Uri.parse(url).getScheme();
        if (scheme == null) {
            return SCHEME.UNKNOWN;
        } else if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
            return SCHEME.ICECAST;
        } else if (scheme.equalsIgnoreCase("sldp")
                || scheme.equalsIgnoreCase("sldps")
                || scheme.equalsIgnoreCase("ws")
                || scheme.equalsIgnoreCase("wss")) {
            return SCHEME.SLDP;
        } else if (scheme.equalsIgnoreCase("rtmp") || scheme.equalsIgnoreCase("rtmps")) {
            return SCHEME.RTMP;
        } else if (scheme.equalsIgnoreCase("srt")) {
            return SCHEME.SRT;
        } else {
            return SCHEME.UNKNOWN;
        }
    }

    /**
     * Re-arms probing after the given delay in ms by posting to the handler thread; the timer's
     * next run then starts from INITIAL.
     */
    private void resumeProbe(int in) {
        mHandler.postDelayed(() -> mProbeStep = STEP.INITIAL, in);
    }

    /**
     * Cancels the active probe candidate and marks the step SUSPENDED. With no candidate it
     * changes nothing and leaves mProbeStep as it was.
     */
    private void suspendProbe() {
        if (mNextVideoStream != null) {
            Log.d(TAG, "Probe cancelled " + mNextVideoStream.getStream());
            mNextVideoStream.cancel();
            mNextVideoStream = null;

            mProbeStep = STEP.SUSPENDED;
            mProbeDuration = START_PROBE_DURATION;
        }
    }

    /**
     * Called when a buffer stops. In STARVATION it waits until every active stream has stopped,
     * rebuilds the player, and restarts audio and video from the lowest video variant with an
     * offset. Otherwise it reacts only to the probe candidate: a committed switch replays it for
     * full playback, and a probe retry replays it with the new window.
     */
    @Override
    public void onBufferRelease(StreamBuffer streamBuffer) {
        Log.d(TAG, "onBufferRelease: connection_id=" + streamBuffer.getConnectionId() + "; stream=" + streamBuffer.getStream());
        if (mState == STATE.STARVATION) {

            if (mVideoStream != null && mAudioStream != null) {

                // wait until all active streams are stopped
                if (mVideoStream.getState() != StreamBuffer.STATE.STOP || mAudioStream.getState() != StreamBuffer.STATE.STOP) {
                    return;
                }
            } else if (mVideoStream != null) {
                if (mVideoStream.getState() != StreamBuffer.STATE.STOP) {
                    return;
                }
            } else if (mAudioStream != null) {
                if (mAudioStream.getState() != StreamBuffer.STATE.STOP) {
                    return;
                }
            } else {
                return;
            }

            // A new player is built here only when none exists; an existing one is treated as a
            // broken invariant and raises RuntimeException.
            if (mPlayer != null) {
                throw new RuntimeException();
            }

            StreamConfig streamConfig = mConnections.get(streamBuffer.getConnectionId());
            if (streamConfig == null) return;

            mPlayer = createPlayer(streamBuffer.getConnectionId(), mSurface, streamConfig);

            mState = STATE.INITIAL;

            if (mVideoStream != null) {
                // Restarts from the lowest video variant; if that buffer is still running, it is
                // cancelled first and this call ends.
                mVideoStream = findLowest(streamBuffer.getConnectionId());
                if (mVideoStream.getState() != StreamBuffer.STATE.STOP) {
                    mVideoStream.cancel();
                    return;
                }
            }

            // Audio and video get the same offset, threshold plus buffering; for example 500 +
            // 1000 = 1500 ms.
            int offset = streamConfig.thresholdMs + streamConfig.bufferingMs;

            // launch simultaneously
            if (mAudioStream != null) {
                ConnectionManager.INSTANCE.playStream(streamBuffer.getConnectionId(),
                        new Connection.PlayRequest(mAudioStream.getStreamId(), offset, 0));
            }

            if (mVideoStream != null) {
                ConnectionManager.INSTANCE.playStream(streamBuffer.getConnectionId(),
                        new Connection.PlayRequest(mVideoStream.getStreamId(), offset, 0));
            }
        } else if (streamBuffer == mNextVideoStream) {
            // Committed switch from the timer: the candidate is cleared and replayed with no probe
            // window.
            if (mState == STATE.WILL_SWITCH && mProbeStep == STEP.DONE) {

                mNextVideoStream = null;
                // reset buffer
                ConnectionManager.INSTANCE.playStream(streamBuffer.getConnectionId(),
                        new Connection.PlayRequest(streamBuffer.getStreamId(), 0, 0));
            } else if (mState == STATE.PROBE && mProbeStep == STEP.DO_NEXT) {
                // Probe retry: the candidate is requested again with the doubled mProbeDuration.
                ConnectionManager.INSTANCE.playStream(streamBuffer.getConnectionId(),
                        new Connection.PlayRequest(streamBuffer.getStreamId(), 0, mProbeDuration));
            }
        }
    }

    /**
     * Hands a ready buffer to the player and ignores it until a player exists. Audio always goes
     * straight to the player. Video depends on mState. A first or switched variant becomes
     * mVideoStream and is played. Another ready buffer in PLAY_ONE is ignored. In PROBE, a
     * different variant becomes the candidate and its metrics window starts along with the current
     * variant's.
     */
    @Override
    public void onBufferReady(StreamBuffer streamBuffer) {

        if (mPlayer == null) {
            Log.v(TAG, "Ignore buffer ready");
            return;
        }

        StreamType streamType = ConnectionManager.INSTANCE.getStreamType(
                streamBuffer.getConnectionId(),
                streamBuffer.getStreamId());

        switch (streamType) {
            case UNKNOWN:
                break;

            case VIDEO:
                switch (mState) {
                    case INITIAL:
                    case WILL_SWITCH:
                        mVideoStream = streamBuffer;
                        mState = STATE.PLAY_ONE;
                        mPlayer.playVideo(mVideoStream);
                        Log.d(TAG, "play" + mVideoStream.getStream() + "; state=" + mState);
                        break;

                    case PLAY_ONE:
                        break;

                    case WILL_GO_DOWN:
                        mVideoStream = streamBuffer;
                        mState = STATE.PLAY_ONE;
                        mPlayer.playLowestVideo(mVideoStream);
                        break;

                    case PROBE:
                        if (!streamBuffer.getStream().equals(mVideoStream.getStream())) {
                            mNextVideoStream = streamBuffer;
                            // Both windows use the same mProbeDuration, so the timer compares
                            // equal spans; each starts only when its metrics report canStartProbe.
                            if (streamBuffer.metrics().canStartProbe()) {
                                mNextVideoStream.metrics().startProbe(mProbeDuration);
                            }

                            if (mVideoStream.metrics().canStartProbe()) {
                                mVideoStream.metrics().startProbe(mProbeDuration);
                            }
                        }
                        break;

                    case STARVATION:
                        break;
                }
                break;

            case AUDIO:
                mAudioStream = streamBuffer;
                mPlayer.playAudio(mAudioStream);
                break;
        }
    }

    /**
     * Looks up the stream id among the connection's variants; an id that is not found, or one
     * already in PLAY state, is ignored. Video goes through playVideoStream's switch logic, and
     * audio is requested directly for full playback. Does nothing before a player exists.
     */
    private void playStreamInternal(int connectionId, int streamId) {
        if (mHandler == null) {
            throw new IllegalStateException("After release(), player is no longer available");
        }
        if (mPlayer == null) return;

        Collection<StreamBuffer> sb = ConnectionManager.INSTANCE.getStreamInfo(connectionId);

        for (StreamBuffer s : sb) {
            if (s.getStreamId() == streamId) {
                if (s.getState() == StreamBuffer.STATE.PLAY) {
                    // already playing
                    Log.d(TAG, String.format("ignore %d %s %s %s", s.getStreamId(), s.getStream(), s.getType(), s.getState()));
                    break;
                } else if (s.getType() == StreamType.VIDEO) {
                    playVideoStream(connectionId, streamId);
                } else if (s.getType() == StreamType.AUDIO) {
                    ConnectionManager.INSTANCE.playStream(connectionId, new Connection.PlayRequest(streamId, 0, 0));
                }
                break;
            }
        }
    }

    /**
     * Ignored while a switch is pending or in STARVATION. Any active probe is suspended first, but
     * the switch is requested only when the player reports isAdaptive(); otherwise the request
     * ends after that suspension.
     */
    private void playVideoStream(int connectionId, int streamId) {
        if (mState == STATE.WILL_SWITCH || mState == STATE.STARVATION) return;

        suspendProbe();

        if (mPlayer.isAdaptive()) {

            mState = STATE.WILL_SWITCH;
            ConnectionManager.INSTANCE.playStream(connectionId, new Connection.PlayRequest(streamId, 0, 0));
        }
    }

    @Override
    public void onStarvation(StreamBuffer streamBuffer) {

    }

    /**
     * A critical buffer level during a probe ends the probe early through finalizeProbe, whatever
     * step the timer is at.
     */
    @Override
    public void onCriticalBuffer(StreamBuffer streamBuffer, long bufferLevel) {
        if (mNextVideoStream != null) {
            Log.d(TAG, String.format("Buffer level %d ms", bufferLevel));
            finalizeProbe(streamBuffer.getConnectionId());
        }
    }

    @Override
    public void onLowBuffer(StreamBuffer streamBuffer, long bufferLevel) {

    }

    /**
     * Runs when the connection reports its variant list and acts only before a player exists. It
     * fills the sorted sets, derives the mode the stream offers, reconciles it with the requested
     * mode and builds the player. For SLDP it also sends the initial play requests and schedules
     * the probe start. A stream with no variants, or without the requested track, is reported as
     * DISCONNECTED and gets no player.
     */
    @Override
    public void onStreamInfoReceived(int connectionId) {
        if (mPlayer != null) {
            Log.w(TAG, "Ignore stream info");
            return;
        }

        final StreamConfig streamConfig = mConnections.get(connectionId);
        NavigableSet<StreamBuffer> videos = mVideos.get(connectionId);
        NavigableSet<StreamBuffer> audios = mAudios.get(connectionId);

        if (streamConfig == null || videos == null || audios == null) return;

        Collection<StreamBuffer> sb = ConnectionManager.INSTANCE.getStreamInfo(connectionId);

        for (StreamBuffer s : sb) {
            Log.d(TAG, String.format("%d %s %s %s", s.getStreamId(), s.getStream(), s.getType(), s.getState()));
            if (s.getType() == StreamType.VIDEO) {
                // TreeSet drops a variant that its comparator finds equal to one already present.
                videos.add(s);
            } else if (s.getType() == StreamType.AUDIO) {
                audios.add(s);
            }
        }

        Mode streamConfigMode;
        if (videos.size() > 0 && audios.size() > 0) {
            streamConfigMode = Mode.AUDIO_VIDEO;
        } else if (videos.size() > 0) {
            streamConfigMode = Mode.VIDEO_ONLY;
        } else if (audios.size() > 0) {
            streamConfigMode = Mode.AUDIO_ONLY;
        } else {
            notifyOnStateChange(connectionId, ConnectionState.DISCONNECTED, Status.UNKNOWN_FAIL);
            return;
        }

        // Example: AUDIO_VIDEO requested on an audio-only stream becomes AUDIO_ONLY. VIDEO_ONLY
        // requested on a stream with both tracks stays VIDEO_ONLY, and sendPlay then never
        // requests its audio.
        switch (streamConfig.mode) {
            case AUDIO_VIDEO:
                streamConfig.mode = streamConfigMode;
                break;

            case VIDEO_ONLY:
                if (streamConfigMode == Mode.AUDIO_ONLY) {
                    notifyOnStateChange(connectionId, ConnectionState.DISCONNECTED, Status.NO_VIDEO_TRACK);
                    return;
                }
                streamConfig.mode = Mode.VIDEO_ONLY;
                break;

            case AUDIO_ONLY:
                if (streamConfigMode == Mode.VIDEO_ONLY) {
                    notifyOnStateChange(connectionId, ConnectionState.DISCONNECTED, Status.NO_AUDIO_TRACK);
                    return;
                }
                streamConfig.mode = Mode.AUDIO_ONLY;
                break;

            default:
                throw new IllegalArgumentException();
        }

        // mSurface is read here, when the variant list arrives, not when createStream runs.
        mPlayer = createPlayer(connectionId, mSurface, streamConfig);

        final SCHEME scheme = findScheme(streamConfig.uri);
        if (scheme == SCHEME.SLDP) {
            sendPlay(connectionId, streamConfig);

            // start ABR probing after the initial delay
            mHandler.postDelayed(() -> maybeStartProbe(connectionId), INITIAL_DELAY);
        }


    }

    /**
     * Reports through ConnectionManager with an empty JSONObject as metadata.
     */
    private void notifyOnStateChange(int connectionId, ConnectionState connectionState, Status status) {
        ConnectionManager.INSTANCE.notifyOnStateChange(connectionId, connectionState, status, new JSONObject());
    }

    /**
     * Builds the first play requests, all with offsetMs and no probe window, and sends them in one
     * playStreams call. Video is skipped for audio-only playback; audio is added only in
     * AUDIO_VIDEO or AUDIO_ONLY mode.
     */
    private void sendPlay(int connectionId, StreamConfig streamConfig) {
        NavigableSet<StreamBuffer> videos = mVideos.get(connectionId);
        NavigableSet<StreamBuffer> audios = mAudios.get(connectionId);

        if (videos == null || audios == null) return;

        Vector<Connection.PlayRequest> playRequest = new Vector<>();

        if (streamConfig.mode != Mode.AUDIO_ONLY) {

            // request the closest variant not above the initial resolution
            StreamBuffer init = null;

            if (streamConfig.initialResolution != null) {
                init = videos.floor(StreamBuffer.createFakeBuffer(streamConfig.initialResolution.width, streamConfig.initialResolution.height, 0));
            }

            if (init != null) {
                playRequest.add(new Connection.PlayRequest(init.getStreamId(), streamConfig.offsetMs, 0));
            } else {
                // With no initial resolution, or no variant at or below it, the first variant in
                // comparator order is used.
                for (StreamBuffer v : videos) { // match first
                    playRequest.add(new Connection.PlayRequest(v.getStreamId(), streamConfig.offsetMs, 0));
                    break;
                }
            }
        }

        if (streamConfig.mode == Mode.AUDIO_VIDEO) {
            // Takes the first audio variant in BandwidthComparator order.
            for (StreamBuffer a : audios) { // match first
                playRequest.add(new Connection.PlayRequest(a.getStreamId(), streamConfig.offsetMs, 0));
                break;
            }
        }

        if (streamConfig.mode == Mode.AUDIO_ONLY) {
            StreamBuffer init = null;

            // A fake buffer carrying only the bitrate lets floor find the nearest audio variant at
            // or below preferredBitrate; a value of 0 or less skips the search.
            if (streamConfig.preferredBitrate > 0) {
                init = audios.floor(StreamBuffer.createFakeBuffer(0, 0, streamConfig.preferredBitrate));
            }

            if (init != null) {
                playRequest.add(new Connection.PlayRequest(init.getStreamId(), streamConfig.offsetMs, 0));
            } else {
                for (StreamBuffer a : audios) { // match first
                    playRequest.add(new Connection.PlayRequest(a.getStreamId(), streamConfig.offsetMs, 0));
                    break;
                }
            }
        }

        ConnectionManager.INSTANCE.playStreams(connectionId, playRequest);
    }

    /**
     * Set callback receiver, which will be receiving media frames
     * @param callback Callback
     */
    public void setCallback(StreamCallback callback) {
        // createStream passes mCallback to ConnectionManager, so it must be set before that call.
        if (mHandler == null) {
            throw new IllegalStateException("After release(), player is no longer available");
        }
        mCallback = callback;
    }

    /**
     * Set player listener
     * @param listener Listener
     */
    public void setListener(PlayerListener listener) {
        // Read by createStream and by createPlayer, so set it before createStream.
        if (mHandler == null) {
            throw new IllegalStateException("After release(), player is no longer available");
        }
        mListener = listener;
    }

    /**
     * Set surface on which all video frames will be displayed
     * @param surface Surface, or NULL to disable video output
     */
    public void setSurface(Surface surface) {
        // Read by createStream's video check and again when the player is built, so for video
        // playback it must be set before createStream.
        if (mHandler == null) {
            throw new IllegalStateException("After release(), player is no longer available");
        }
        mSurface = surface;
    }

    /**
     * set player volume, default is 1.0f, range 0.0f to 1.0f
     * @param gain 0.0f to 1.0f
     */
    public void setVolume(float gain) {
        // Applied to a live player and also stored so a later player starts with it; the value is
        // not range-checked here.
        if (mHandler == null) {
            throw new IllegalStateException("After release(), player is no longer available");
        }
        if (mPlayer != null) mPlayer.setVolume(gain);
        mGain = gain;
    }

    /**
     * Get player volume
     * @return Player volume
     */
    public float getVolume() {
        if (mHandler == null) {
            throw new IllegalStateException("After release(), player is no longer available");
        }
        // Reports the live player's volume when one exists, otherwise the stored gain.
        return mPlayer != null ? mPlayer.getVolume() : mGain;
    }

    /**
     * Create stream (play url)
     * @param playerConfig Common player configuration
     * @param sldpConfig SLDP-specific configuration
     * @return Connection identifier, -1 for error
     */
    public int createStream(PlayerConfig playerConfig, SldpConfig sldpConfig) {
        return createStream(new StreamConfig(playerConfig, sldpConfig));
    }

    /**
     * Create stream (play url)
     * @param playerConfig Common player configuration
     * @param srtConfig SRT-specific configuration
     * @return Connection identifier, -1 for error
     */
    public int createStream(PlayerConfig playerConfig, SrtConfig srtConfig) {
        return createStream(new StreamConfig(playerConfig, srtConfig));
    }

    /**
     * Create stream (play url)
     * @param playerConfig Common player configuration
     * @param uri Stream URI
     * @return Connection identifier, -1 for error
     */
    public int createStream(PlayerConfig playerConfig, String uri) {
        return createStream(new StreamConfig(playerConfig, uri));
    }

    /* package */
    int createStream(StreamConfig streamConfig) {
        // Opens the only allowed connection; a call made while one exists returns -1 without
        // touching any state. Video playback without a surface is rejected unless the URI is
        // Icecast or the mode is AUDIO_ONLY. The config and variant sets are registered only when
        // ConnectionManager returns a valid id.
        if (mHandler == null) {
            throw new IllegalStateException("After release(), player is no longer available");
        }
        Log.v(TAG, String.format("Running on %s %s %d", Build.MANUFACTURER, Build.MODEL, Build.VERSION.SDK_INT));

        // single connection is allowed
        if (!mConnections.isEmpty()) {
            return -1;
        }

        // ABR state is reset for the new connection.
        mState = STATE.INITIAL;
        mProbeStep = STEP.INITIAL;

        final SCHEME scheme = findScheme(streamConfig.uri);

        if (mSurface == null && scheme != SCHEME.ICECAST && streamConfig.mode != Mode.AUDIO_ONLY) {
            throw new IllegalArgumentException("Passed null surface, but requested video playback");
        }

        int id = ConnectionManager.INSTANCE.createConnection(streamConfig, this, mListener, mCallback);
        if (id != -1) {
            mConnections.put(id, streamConfig);
            mVideos.put(id, new TreeSet<>(new ResolutionComparator()));
            mAudios.put(id, new TreeSet<>(new BandwidthComparator()));
        }
        return id;
    }

    /**
     * @return List of video tracks and audio tracks
     */
    public List<StreamInfo> getStreams(int connectionId, StreamType streamType) {
        // Builds a fresh list of the connection's variants of the requested type. Size is filled
        // only for video; bandwidth and mime type are filled for every variant.
        if (mHandler == null) {
            throw new IllegalStateException("After release(), player is no longer available");
        }
        Collection<StreamBuffer> sb = ConnectionManager.INSTANCE.getStreamInfo(connectionId);
        List<StreamInfo> info = new ArrayList<>();

        for (StreamBuffer s : sb) {

            if (s.getType() == streamType) {
                StreamInfo i = new StreamInfo();

                i.id = s.getStreamId();
                i.type = s.getType();
                if (streamType == StreamType.VIDEO) {
                    i.size = s.getSize();
                }
                i.bandwidth = s.getBandwidth();
                i.mimeType = s.getMimeType();

                info.add(i);
            }
        }

        return info;
    }

    /**
     * Load stream, by id
     * @param connectionId Connection identifier
     * @param streamId Stream identifier, as reported by {@link #getStreams(int, StreamType)}
     */
    public void playStream(int connectionId, int streamId) {
        // Honoured only for manual selection: with AUTOMATIC ABR the request is logged and
        // dropped, and an unknown connection id is ignored.
        StreamConfig streamConfig = mConnections.get(connectionId);
        if (streamConfig == null) return;

        if (streamConfig.abrMode == AbrMode.AUTOMATIC) {
            Log.v(TAG, "Ignore play request; abr=" + streamConfig.abrMode);
            return;
        }

        playStreamInternal(connectionId, streamId);
    }

    /**
     * Unload stream
     * @param connectionId Connection identifier
     */
    @SuppressWarnings("WeakerAccess")
    public void releaseConnection(int connectionId) {
        if (mHandler == null) {
            throw new IllegalStateException("After release(), player is no longer available");
        }

        // Releases the connection, its map entries, the player and the probe timer. The handler
        // thread stays alive, so a new createStream can follow.
        ConnectionManager.INSTANCE.releaseConnection(connectionId);
        mConnections.remove(connectionId);
        mVideos.remove(connectionId);
        mAudios.remove(connectionId);

        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }

        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Unload player
     */
    public void release() {
        Log.v(TAG, "release SldpPlayer");

        // Connections are released first, then the player and timer. Pending handler posts are
        // removed and mHandler is nulled, which makes each guarded method throw
        // IllegalStateException. The thread is stopped last.
        for (Integer id : mConnections.keySet()) {
            ConnectionManager.INSTANCE.releaseConnection(id);
        }
        mConnections.clear();
        mVideos.clear();
        mAudios.clear();

        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }

        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }

        stopHandlerThread();
        Log.v(TAG, "SldpPlayer released");
    }

    //////////// UTILS

    // Stops the HandlerThread, waiting up to 500 ms for it to finish
    private void stopHandlerThread() {
        if (mHandlerThread != null) {
            Log.v(TAG, "quit handlerThread");

            // The quit() result is only logged. An interrupt during join is restored on the
            // calling thread, and mHandlerThread is nulled in finally, so a second call does
            // nothing.
            Log.v(TAG, "stop handlerThread " + mHandlerThread.quit());
            try {
                mHandlerThread.join(500);
                Log.v(TAG, "join handlerThread " + mHandlerThread.isAlive());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                mHandlerThread = null;
            }
            Log.v(TAG, "handlerThread stopped");
        }
    }

    /**
     * Get width/height of video
     * @return Video size or NULL
     */
    public Size getSize() {

        if (mHandler == null) {
            throw new IllegalStateException("After release(), player is no longer available");
        }

        // Size of the video variant currently played, which changes with each ABR switch; null
        // before any video buffer has been played.
        if (mVideoStream != null) {
            return mVideoStream.getSize();
        }

        return null;
    }

    @Deprecated
    public void setAutoQuality() {
        // Always throws UnsupportedOperationException; quality is chosen through AbrMode and
        // playStream instead.
        throw new UnsupportedOperationException();
    }

    /**
     * Get video codec mime type or empty string
     * @return Video codec mime type or empty string
     */
    public String getVideoCodecMime() {
        if (mVideoStream != null) {
            // Taken from the codec data of the variant held in mVideoStream, so it follows ABR
            // switches.
            return mVideoStream.getCodecData().getMimeType();
        }

        return "";
    }

    /**
     * Get audio codec mime type or empty string
     * @return Audio codec mime type or empty string
     */
    public String getAudioCodecMime() {
        if (mAudioStream != null) {
            // Taken from the audio variant most recently handed to the player.
            return mAudioStream.getCodecData().getMimeType();
        }

        return "";
    }
}
