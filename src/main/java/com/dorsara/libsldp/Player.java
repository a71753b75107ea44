/*
 * Base for players that hold audio and video renderer threads, their StreamBuffers, playback
 * settings passed to the audio renderer, and the last reported playback state. State changes are
 * stored, then posted to the listener's own handler. Release clears pending messages, runs a task
 * on the player's handler and waits for it. The renderers are stopped by interrupting and joining
 * their threads. Subclasses supply the play, start and starvation logic.
 */
package com.dorsara.libsldp;

import android.media.AudioTrack;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

abstract class Player implements RendererListener {
    private static final String TAG = "Player";
    static final float GAIN_MAX = 1.0f;
    AudioRendererBase mAudioRenderer;
    StreamBuffer mAudioStream;
    private SldpPlayer.PlayerListener mListener;
    SldpPlayer.Mode mMode = SldpPlayer.Mode.AUDIO_VIDEO;
    RENDER_STATE mAudioRenderState = RENDER_STATE.FAILED;
    RENDER_STATE mVideoRenderState = RENDER_STATE.FAILED;
    VideoRendererBase mVideoRenderer;
    StreamBuffer mVideoStream;
    SldpPlayer.PlaybackState mState = SldpPlayer.PlaybackState.BUFFERING;
    int mBufferingMs = 1000;
    int mThresholdMs = 1000;
    private Handler mHandler;
    Surface mSurface;
    AudioTrack mAudioTrack;
    int mMaxWidth = 3840;
    int mMaxHeight = 2160;
    long mRenderStartRealTimeNs = -1;
    long mRenderRealTimeNs;
    long mRenderStartPtsMs = -1;
    float mGain = GAIN_MAX;
    private int mUsage;
    private int mContentType;
    private int mCapturePolicy;
    private boolean mSteadyMode = false;

    /**
     * Every handler callback goes through this handler, so a null one is refused at once.
     */
    Player(Handler handler) {
        if (handler == null) {
            throw new IllegalArgumentException();
        }
        mHandler = handler;
    }

    @Override
    public Handler getHandler() {
        return mHandler;
    }
    float getVolume() {
        return mGain;
    }
    /**
     * Needs mAudioStream and mAudioRenderer already set. All settings are passed to the renderer
     * before prepare and start. A missing codec config or any start exception becomes FAILED with
     * CODEC_ERROR.
     */
    void initAndRunAudioRenderer() {
        CodecData audioCodecData = mAudioStream.getCodecData();
        if (audioCodecData == null) {
            notifyOnStateChange(SldpPlayer.PlaybackState.FAILED
                    , SldpPlayer.Status.CODEC_ERROR
                    , "Can't parse audio sequence header");
            return;
        }
        mAudioRenderer.setListener(this);
        mAudioRenderer.setStreamBuffer(mAudioStream);
        mAudioRenderer.setCodecData(mAudioStream.getCodecData());
        mAudioRenderer.setStartPts(mRenderStartPtsMs);
        mAudioRenderer.setBuffering(mBufferingMs);
        mAudioRenderer.setUsage(mUsage);
        mAudioRenderer.setContentType(mContentType);
        mAudioRenderer.setCapturePolicy(mCapturePolicy);
        try {
            mAudioRenderer.prepare();
            mAudioRenderer.start();
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            notifyOnStateChange(SldpPlayer.PlaybackState.FAILED
                    , SldpPlayer.Status.CODEC_ERROR
                    , e.getMessage());
        }
    }
    boolean isAdaptive() {
        return mVideoRenderer != null && mVideoRenderer.isAdaptive();
    }
    boolean isSteadyMode() {
        return mSteadyMode;
    }
    void notifyOnStateChange(SldpPlayer.PlaybackState state, SldpPlayer.Status status) {
        notifyOnStateChange(state, status, "");
    }
    void notifyOnStateChange(SldpPlayer.PlaybackState state
            , SldpPlayer.Status status, String info) {
        Log.d(TAG, String.format("onPlaybackStateChanged: state=%s status=%s", state, status));
        // The state is recorded even when no listener or listener handler exists to receive it.
        mState = state;
        if (mListener == null) {
            return;
        }
        Handler handler = mListener.getHandler();
        if (handler == null) {
            return;
        }
        // The listener runs on its own handler's thread, not the caller's.
        handler.post(() -> mListener.onPlaybackStateChanged(state, status, info));
    }
    abstract void playAudio(StreamBuffer streamBuffer);
    abstract void playLowestVideo(StreamBuffer streamBuffer);
    abstract void playVideo(StreamBuffer streamBuffer);
    abstract void release();
    /**
     * Removes all pending callbacks so the runnable runs next, then blocks until it finishes. It
     * must not be called on the handler's own thread, because task.get would wait for a task
     * queued behind the caller. Interrupts and runnable exceptions are swallowed.
     */
    void release(Runnable runnable) {
        Log.v(TAG, "release");
        getHandler().removeCallbacksAndMessages(null);
        Log.v(TAG, "post release Runnable");
        FutureTask<Void> task = new FutureTask<>(runnable
                , null);
        getHandler().post(task);
        try {
            task.get();
            Log.v(TAG, "release Runnable completed");
        } catch (InterruptedException | ExecutionException e) {
        }
    }
    void releaseAudioRenderer() {
        if (mAudioRenderer != null) {
            Log.v(TAG, "stop audioRenderer");
            try {
                // MediaSync.setAudioTrack swallows an interrupt that reaches the renderer while it
                // starts its audio thread, so the interrupt is sent again until the renderer ends.
                while (mAudioRenderer.isAlive()) {
                    mAudioRenderer.interrupt();
                    // Waits at most 100 ms between interrupts, so a swallowed interrupt is retried
                    // quickly.
                    mAudioRenderer.join(100);
                }
            } catch (InterruptedException  e) {
                // Restores the interrupt flag for the caller; finally still clears the field.
                Thread.currentThread().interrupt();
            } finally {
                mAudioRenderer = null;
            }
            Log.v(TAG, "audioRenderer stopped");
        }
    }
    void releaseVideoRenderer() {
        if (mVideoRenderer != null) {
            Log.v(TAG, "stop videoRenderer");
            try {
                // A single interrupt and an unbounded join: this returns only once the video
                // thread ends.
                mVideoRenderer.interrupt();
                mVideoRenderer.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                mVideoRenderer = null;
            }
            Log.v(TAG, "videoRenderer stopped");
        }
    }
    void setBuffering(int ms) {
        mBufferingMs = ms;
    }
    void setCapturePolicy(int policy) {
        mCapturePolicy = policy;
    }
    void setContentType(int contentType) {
        mContentType = contentType;
    }
    void setListener(SldpPlayer.PlayerListener listener) {
        mListener = listener;
    }
    void setMaxVideoSize(SldpPlayer.Size size) {
        mMaxWidth = size.width;
        mMaxHeight = size.height;
    }
    void setMode(SldpPlayer.Mode mode) {
        mMode = mode;
    }
    void setSteadyMode(boolean v) {
        mSteadyMode = v;
    }
    void setSurface(Surface surface) {
        mSurface = surface;
    }
    void setThreshold(int ms) {
        // The stored threshold is 100 ms above the requested value.
        mThresholdMs = ms + 100;
    }
    void setUsage(int usage) {
        mUsage = usage;
    }
    /**
     * With a track, the gain is updated only if AudioTrack.setVolume succeeds; without one it is
     * simply recorded.
     */
    void setVolume(float v) {
        if (mAudioTrack != null) {
            if (mAudioTrack.setVolume(v) == AudioTrack.SUCCESS) {
                mGain = v;
            }
        } else {
            mGain = v;
        }
    }
    abstract void startAudioRenderer();
    abstract void verifyStarvation();
    void updateRenderRealTime() {
        // The first call fixes the start time, and every call updates the latest render time.
        if (mRenderStartRealTimeNs == -1) {
            mRenderStartRealTimeNs = System.nanoTime();
        }
        mRenderRealTimeNs = System.nanoTime();
    }
}
