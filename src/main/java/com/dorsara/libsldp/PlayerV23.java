/*
 * Plays audio and video through an Android MediaSync, which paces decoded video on the output
 * surface against the audio fed to it. Stream buffers arrive through playAudio and playVideo and
 * are set up on the handler thread, where renderers are created. When a renderer reports STARTED,
 * startPlayback sets speed 1 and schedules a repeating progress watch and, in steady mode, a
 * repeating steady check. The steady check compares the MediaSync anchor time with the stream's
 * target play time and raises or lowers the playback speed. The posted runnables share mSpeed, the
 * jump-back counter and the render position. release tears down the renderers before the
 * MediaSync.
 */
package com.dorsara.libsldp;

import android.media.MediaSync;
import android.media.MediaTimestamp;
import android.media.PlaybackParams;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

class PlayerV23 extends Player {
    private MediaSync mSync;
    private Surface mInputSurface;
    /**
     * -1 means the first anchor media time has not been captured yet; mProgressWatch sets it once
     * and measures render position from it.
     */
    private long mStartMediaTimeUs = -1;
    /**
     * Milliseconds of media rendered since mStartMediaTimeUs, written by mProgressWatch and
     * compared with wall time in verifyStarvation.
     */
    private long mRenderPositionMs;

    private float mSpeed = 1.0f;
    /**
     * Speed in force before the last change; adjustPlaybackRate compares it with mSpeed to tell
     * whether the speed was only just set.
     */
    private float mPrevSpeed = 0.0f;
    private long lastFramePtsUs = 0;
    /**
     * Media time the steady check waits for before it measures again; 0 means no wait.
     */
    private long nextCheckTimePtsUs = 0;
    /**
     * Consecutive stable checks; after more than 10 the check interval grows to 1000 ms and
     * per-check logging stops.
     */
    private long mStableCount = 0;
    /**
     * Counted far backward jumps of the anchor time; -1 means steady mode was given up, and
     * mSteadyCheck then stops rescheduling itself.
     */
    private int mPlayerJumpBackDetected = 0;
    /**
     * System.nanoTime of the last counted jump back or the last decay step of the counter.
     */
    private long mPlayerReverseNanoTime = 0;

    private static final String TAG = "PlayerV23";

    PlayerV23(Handler handler) {
        super(handler);

        mSync = new MediaSync();
        mSync.setCallback(new MediaSync.Callback() {
            @Override
            public void onAudioBufferConsumed(MediaSync sync, ByteBuffer audioBuffer, int bufferId) {
                // clear resets the buffer's position and limit after MediaSync has consumed it.
                audioBuffer.clear();
            }
        }, null );
        // MediaSync errors are only logged, on the player's handler.
        mSync.setOnErrorListener(new MediaSync.OnErrorListener() {
            @Override
            public void onError(MediaSync sync, int what, int extra) {
                Log.e(TAG, "MediaSync.OnError: " + what);
            }
        }, getHandler());
    }

    // Picks a playback speed for the given deviation and returns the delay until the next check in ms
    private int adjustPlaybackRate(double timeDeviationSeconds, int defaultCheckMs) {
        final float newSpeed;
        long nextCheckMs = defaultCheckMs;

        if (mStableCount < 10) {
            Log.v(TAG,"Time deviation " + timeDeviationSeconds + "  speed[-2]=" + mPrevSpeed + ",[-1]=" + mSpeed);
        }
        // Steady case: the deviation is inside the band and the speed is already about 1, so the
        // speed is not touched and the check comes every 100 ms, or every 1000 ms from the 11th
        // stable check in a row.
        if (Math.abs(timeDeviationSeconds) < C.STEADY_MIN_DEVIATION && Math.abs(mSpeed - 1.0) < 0.01) {
            ++mStableCount;
            mPrevSpeed = 1.0f;
            return mStableCount > 10 ? 1000 : 100;
        } else if (timeDeviationSeconds > C.STEADY_MIN_DEVIATION) { // too fast
            newSpeed = 0.5f;
            if (timeDeviationSeconds > 0.1) {
                // Example: a deviation of 0.3 s gives 600 ms at half speed; larger values are
                // capped at 1000 ms below.
                nextCheckMs = Math.round(timeDeviationSeconds * 2000.0);
            }
        } else if (timeDeviationSeconds < -0.5) { // more than 0.5 seconds behind
            newSpeed = 2.0f;
            // Example: 0.8 s behind gives 800 ms at double speed; 1.2 s behind gives 1200 ms,
            // which is capped to 1000.
            nextCheckMs = Math.round(-1000.0 * timeDeviationSeconds);
        } else if (timeDeviationSeconds < -0.1) { // behind (0.1..0.5s)
            newSpeed = 1.5f;
            // Example: 0.3 s behind gives 450 ms at 1.5x.
            nextCheckMs = Math.round(-1500.0 * timeDeviationSeconds);
        } else if (timeDeviationSeconds < -C.STEADY_MIN_DEVIATION) { // slightly behind
            newSpeed = 1.25f;
        } else {
            // Reached when the deviation is within the band but the speed is still off 1.0, so
            // normal speed is restored.
            newSpeed = 1.0f;
            nextCheckMs = 100;
        }

        final float next;
        // The hold applies only right after a speed change (mPrevSpeed differs from mSpeed), when
        // the deviation is under 0.1 s and a non-normal speed is requested.
        if (mPrevSpeed != mSpeed && Math.abs(timeDeviationSeconds) < 0.1 && newSpeed != 1.0f) {
            // keep the current speed for one more iteration to avoid jumping from side to side
            next = mSpeed;
        } else {
            next = newSpeed;
        }

        mPrevSpeed = mSpeed;
        changePlaybackRate(next);

        // Any non-steady result resets the streak, so the 1000 ms interval again needs 11 stable
        // checks.
        mStableCount = 0;
        if (nextCheckMs > 1000) {
            nextCheckMs = 1000;
        }
        if (nextCheckMs != 100) {
            Log.v(TAG,"Next check in " + nextCheckMs + " ms");
        }
        return (int) nextCheckMs;
    }

    private void changePlaybackRate(float newSpeed) {
        // Changes under 0.01 are ignored, so repeating the same speed does not resend parameters.
        if (Math.abs(newSpeed - mSpeed) < 0.01) {
            return;
        }
        Log.i(TAG,"changePlaybackRate " + mSpeed + "-> " + newSpeed);
        mSpeed = newSpeed;
        final PlaybackParams playbackParams = new PlaybackParams();
        playbackParams.setSpeed(mSpeed);
        // Pitch follows speed, except at speed 0, where the pitch is left unset.
        if (mSpeed != 0) {
            playbackParams.setPitch(mSpeed);
        }
        mSync.setPlaybackParams(playbackParams);
    }

    private final Runnable mMaybeStartVideo = new Runnable() {
        @Override
        public void run() {
            // Re-posts itself every 100 ms until a video renderer exists.
            if (mVideoRenderer == null) {
                getHandler().postDelayed(mMaybeStartVideo, 100);
                return;
            }
            if (isSteadyMode()) {
                // Steady mode waits until the first buffered frame is due within 0.1 s and retries
                // after the remaining offset; for example, an offset of 0.4 s retries in 400 ms.
                final double timeOffsetSeconds = mVideoStream.getDeviationForPlayTime(mVideoStream.startTs().ptsUs());
                Log.v(TAG,"MaybeStartVideo steady:" + timeOffsetSeconds);
                if (timeOffsetSeconds > 0.1) {
                    getHandler().postDelayed(mMaybeStartVideo, (long) (timeOffsetSeconds * 1000));
                } else {
                    mVideoRenderer.start();
                }
                return;
            }

            // Otherwise video starts once the span between the first and last decode timestamps
            // reaches mBufferingMs.
            final long bufferedMs = mVideoStream.endTs().dtsMs() - mVideoStream.startTs().dtsMs();
            Log.d(TAG, "hasDuration(ms.)=" + bufferedMs + " buffering(ms.)=" + mBufferingMs);
            if (bufferedMs >= mBufferingMs) {
                mVideoRenderer.start();
            } else {
                getHandler().postDelayed(mMaybeStartVideo, 100);
            }
        }
    };

    private final Runnable mSteadyCheck = new Runnable() {
        @Override
        public void run() {
            if (mSync == null || mPlayerJumpBackDetected == -1) {
                /* released, or steady playback was given up */
                return;
            }
            int delayMs = 100;

            // With no timestamp yet, the check polls again in 100 ms.
            final MediaTimestamp ts = mSync.getTimestamp();
            if (ts != null) {
                final long startPtsUs = ts.getAnchorMediaTimeUs();
                Log.v(TAG,"frame time " + startPtsUs +
                        " (" + (startPtsUs - lastFramePtsUs) + ") speed: " + mSpeed);

                // The anchor has not reached the awaited time or it moved back. A pending wait or
                // a step back of under 50 ms polls again after 1 ms, and a larger step back is
                // handled as a jump.
                if (startPtsUs < nextCheckTimePtsUs || startPtsUs < lastFramePtsUs) { /* speeding up/intermediate frame timecode */
                    if (startPtsUs - lastFramePtsUs > -50000) {
                        delayMs = 1;
                    } else {
                        Log.w(TAG,"Player jump back detected");
                        // A far jump that comes when five are already counted gives up steady
                        // mode.
                        if (mPlayerJumpBackDetected >= 5) {
                            /* Too many jumps back: stop steady mode, restore normal speed
                               and report buffering */
                            notifyOnStateChange(SldpPlayer.PlaybackState.BUFFERING, SldpPlayer.Status.STEADY_UNSUPPORTED);
                            changePlaybackRate(1.0f);
                            mPlayerJumpBackDetected = -1;
                            return;
                        }
                        // Jumps less than 500 ms after the last counted one are not counted.
                        if (TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - mPlayerReverseNanoTime) >= 500) {
                            // count only "far" reverse events
                            ++mPlayerJumpBackDetected;
                            mPlayerReverseNanoTime = System.nanoTime();
                        }
                    }
                    // Long.max keeps lastFramePtsUs from moving backwards, so later frames are
                    // compared with the furthest time seen.
                    lastFramePtsUs = Long.max(startPtsUs, lastFramePtsUs);
                    getHandler().postDelayed(mSteadyCheck, delayMs);
                    return;
                }
                if (mPlayerJumpBackDetected > 0 && TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - mPlayerReverseNanoTime) >= 60) {
                    // forget one counted backward jump per 60 sec
                    --mPlayerJumpBackDetected;
                    mPlayerReverseNanoTime = System.nanoTime();
                }

                final double timeOffsetSeconds;
                final double buffer;
                final long endPtsUs;
                final int defaultCheckMs;
                // Video is used as the reference when present and is checked every 5 ms by
                // default, against 10 ms for audio; buffer is the span in seconds from the anchor
                // to the newest buffered frame and is only logged.
                if (mVideoRenderer != null && mVideoStream != null) {
                    timeOffsetSeconds = mVideoStream.getDeviationForPlayTime(startPtsUs);
                    endPtsUs = mVideoStream.endTs().ptsUs();
                    buffer = (endPtsUs - startPtsUs) / 1000000.0;
                    defaultCheckMs = 5;
                } else if (mAudioRenderer != null && mAudioStream != null) {
                    timeOffsetSeconds = mAudioStream.getDeviationForPlayTime(startPtsUs);
                    endPtsUs = mAudioStream.endTs().ptsUs();
                    buffer = (endPtsUs - startPtsUs) / 1000000.0;
                    defaultCheckMs = 10;
                } else {
                    buffer = 0.0;
                    timeOffsetSeconds = 0.0;
                    defaultCheckMs = 10;
                }
                lastFramePtsUs = startPtsUs;

                Log.i(TAG,"Buffer level " + buffer + ", offset" + timeOffsetSeconds);

                delayMs = adjustPlaybackRate(timeOffsetSeconds, defaultCheckMs);
                // Short intervals become a target media time polled every 1 ms. For example, 5 ms
                // at speed 1.25 gives 5000 / 1.25 = 4000 us past the last frame.
                if (delayMs < 100) {
                    nextCheckTimePtsUs = lastFramePtsUs + Math.round((double) (delayMs * 1000 / mSpeed));
                    delayMs = 1;
                } else {
                    // Longer intervals rely on the timer alone.
                    nextCheckTimePtsUs = 0;
                }
            }
            getHandler().postDelayed(mSteadyCheck, delayMs);
        }
    };

    private final Runnable mProgressWatch = new Runnable() {
        @Override
        public void run() {
            // A null mSync means the player was released, so the watch stops rescheduling.
            if (mSync == null) {
                return;
            }
            int delayMs = 1000;
            final MediaTimestamp ts = mSync.getTimestamp();
            if (ts != null) {
                delayMs = 1000;
                if (mStartMediaTimeUs == -1) {
                    mStartMediaTimeUs = ts.getAnchorMediaTimeUs();
                }
                mRenderPositionMs = TimeUnit.MICROSECONDS.toMillis(ts.getAnchorMediaTimeUs() - mStartMediaTimeUs);
                if (mVideoRenderer != null && mVideoStream != null) {
                    final long consumed = ((VideoRendererV23) mVideoRenderer).getConsumedMs();
                    // Decoder buffer level is the media consumed by the renderer minus what has
                    // been rendered; for example, 2500 ms consumed and 2000 ms rendered gives 500.
                    mVideoStream.metrics().setDecoderBufferLvl(consumed - mRenderPositionMs);
                }
                if (mAudioRenderer != null && mAudioStream != null) {
                    final long consumed = mAudioRenderer.getConsumedMs();
                    mAudioStream.metrics().setDecoderBufferLvl(consumed - mRenderPositionMs);
                }

                updateRenderRealTime();
                verifyStarvation();
            } else {
                // Until MediaSync reports a timestamp, the watch polls every 100 ms instead of
                // every second.
                delayMs = 100;
            }
            getHandler().postDelayed(mProgressWatch, delayMs);
        }
    };

    private void playAudioInternal(final StreamBuffer streamBuffer) {
        mAudioStream = streamBuffer;
        // In AUDIO_VIDEO, whichever of the audio and video streams arrives second starts the audio
        // renderer; any other mode throws.
        switch (mMode) {
            case AUDIO_ONLY:
                startAudioRenderer();
                break;
            case AUDIO_VIDEO:
                if (mVideoStream != null) {
                    startAudioRenderer();
                }
                break;
            default:
                throw new IllegalStateException();
        }
    }

    private void playVideoInternal(final StreamBuffer streamBuffer) {
        Log.d(TAG, "playVideoInternal:" + streamBuffer.getStream());
        // Only the first video stream sets the render start time.
        if (mVideoStream == null) {
            mRenderStartPtsMs = streamBuffer.startTs().ptsMs();
        }
        mVideoStream = streamBuffer;
        prepareVideoRenderer();
        switch (mMode) {
            case VIDEO_ONLY:
                // In AUDIO_VIDEO, video start is left to the audio STARTED callback, which posts
                // mMaybeStartVideo.
                getHandler().post(mMaybeStartVideo);
                break;
            case AUDIO_VIDEO:
                if (mAudioStream != null) {
                    startAudioRenderer();
                }
                break;
            default:
                throw new IllegalStateException();
        }
    }

    private void prepareVideoRenderer() {
        // Throws when the stream has no codec data. The decoder renders into the MediaSync input
        // surface, which is created right after the output surface is set. A failing prepare is
        // reported as FAILED with CODEC_ERROR instead of being thrown.
        if (mVideoStream.getCodecData() == null) {
            throw new IllegalArgumentException();
        }
        mSync.setSurface(mSurface);
        mInputSurface = mSync.createInputSurface();
        mVideoRenderer = new VideoRendererV23();
        mVideoRenderer.setListener(this);
        mVideoRenderer.setStreamBuffer(mVideoStream);
        mVideoRenderer.setMaxVideoSize(mMaxWidth, mMaxHeight);
        mVideoRenderer.setCodecData(mVideoStream.getCodecData());
        mVideoRenderer.setSurface(mInputSurface);
        try {
            mVideoRenderer.prepare();
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            notifyOnStateChange(SldpPlayer.PlaybackState.FAILED, SldpPlayer.Status.CODEC_ERROR, e.getMessage());
        }
    }

    @Override
    public void onAudioRenderStateChanged(RENDER_STATE state) {
        mAudioRenderState = state;
        switch (state) {
            case INITIALIZED:
                if (mAudioRenderer != null) {
                    // Takes the AudioTrack once the renderer is initialized and applies the stored
                    // gain to it.
                    mAudioTrack = mAudioRenderer.getAudioTrack();
                    setVolume(mGain);
                }
                break;
            case STARTED:
                // In AUDIO_VIDEO, PLAYING is announced only when video starts, through
                // mMaybeStartVideo and then onVideoRenderStateChanged.
                switch (mMode) {
                    case AUDIO_ONLY:
                        startPlayback();
                        break;
                    case AUDIO_VIDEO:
                        getHandler().post(mMaybeStartVideo);
                        break;
                    default:
                        throw new IllegalStateException();
                }
                break;
            case FAILED:
                notifyOnStateChange(SldpPlayer.PlaybackState.FAILED, SldpPlayer.Status.CODEC_ERROR,
                        (mAudioRenderer != null) ? mAudioRenderer.getErrorMessage() : "");
                break;
        }
    }

    @Override
    public void onVideoRenderStateChanged(RENDER_STATE state) {
        mVideoRenderState = state;
        switch (state) {
            case STARTED:
                startPlayback();
                break;
            case FAILED:
                notifyOnStateChange(SldpPlayer.PlaybackState.FAILED, SldpPlayer.Status.CODEC_ERROR);
                break;
        }
    }

    private void startPlayback() {
        // Sets normal speed, announces PLAYING, then starts the progress watch and, in steady
        // mode, the speed controller.
        mSync.setPlaybackParams(new PlaybackParams().setSpeed(1.f));
        notifyOnStateChange(SldpPlayer.PlaybackState.PLAYING, SldpPlayer.Status.SUCCESS);
        getHandler().post(mProgressWatch);
        if (isSteadyMode()) {
            getHandler().post(mSteadyCheck);
        }
    }

    @Override
    void playAudio(StreamBuffer stream) {
        if (mSync == null) {
            throw new IllegalStateException();
        }
        if (mMode == SldpPlayer.Mode.VIDEO_ONLY) {
            Log.v(TAG, "Ignore audio stream");
        } else {
            // Setup is posted, so it runs on the handler thread alongside the runnables that read
            // the stream and renderer fields.
            getHandler().post(() -> playAudioInternal(stream));
        }
    }

    @Override
    void playLowestVideo(StreamBuffer stream) {
        if (mMode == SldpPlayer.Mode.AUDIO_ONLY) {
            Log.v(TAG, "Ignore video stream");
        }
    }

    @Override
    void playVideo(StreamBuffer stream) {
        if (mSync == null) {
            throw new IllegalStateException();
        }
        if (mMode == SldpPlayer.Mode.AUDIO_ONLY) {
            Log.v(TAG, "Ignore video stream");
        } else {
            Log.d(TAG, "playVideo: " + stream.getStream());
            notifyOnStateChange(SldpPlayer.PlaybackState.UPDATING_VIDEO, SldpPlayer.Status.SUCCESS);
            // With video already playing, the new stream is switched in only when the renderer is
            // adaptive; otherwise nothing changes.
            if (mVideoStream != null) {
                getHandler().post(() -> {
                    if (mVideoRenderer != null && mVideoRenderer.isAdaptive()) {
                        mVideoRenderer.switchTo(stream);
                        mVideoStream = stream;
                    }
                });
            } else {
                getHandler().post(() -> playVideoInternal(stream));
            }
        }
    }

    @Override
    void release() {
        // Renderers are released first, then the input surface; MediaSync is stopped with speed 0,
        // detached and released. The null mSync then stops mSteadyCheck and mProgressWatch on
        // their next run.
        release(() -> {
            releaseVideoRenderer();
            releaseAudioRenderer();
            if (mInputSurface != null) {
                mInputSurface.release();
            }

            if (mSync != null) {
                mSync.setPlaybackParams(new PlaybackParams().setSpeed(0.f));
                mSync.setSurface(null);
                mSync.release();
                mSync = null;
            }
            if (mAudioTrack != null) {
                mAudioTrack.release();
                mAudioTrack = null;
            }
            mVideoStream = null;
            mAudioStream = null;
            Log.d(TAG, "release completed");
        });
    }

    @Override
    void startAudioRenderer() {
        mAudioRenderer = new AudioRendererV23();
        ((AudioRendererV23) mAudioRenderer).setMediaSync(mSync);
        initAndRunAudioRenderer();
    }

    @Override
    void verifyStarvation() {
        // Compares rendered media time with wall time elapsed since render start. For example,
        // 8000 ms rendered after 10000 ms gives a delta of 2000, which is flagged if above
        // mThresholdMs.
        final long delta = Math.abs(mRenderPositionMs -
                TimeUnit.NANOSECONDS.toMillis(mRenderRealTimeNs - mRenderStartRealTimeNs));
        // Only checked at exactly normal speed, since at other speeds media time and wall time
        // differ by design.
        if (delta > mThresholdMs && mSpeed == 1.0) {
            Log.w(TAG, "verifyStarvation delta = " + delta);
            Log.w(TAG, "renderPosition: " + mRenderPositionMs + " renderRealTime: " +
                    ((mRenderRealTimeNs - mRenderStartRealTimeNs) / 1000000));
            // Starvation is signalled on the audio stream when there is one, otherwise on the
            // video stream.
            if (mAudioStream != null) {
                mAudioStream.signalStarvation();
            } else if (mVideoStream != null) {
                mVideoStream.signalStarvation();
            }
            notifyOnStateChange(SldpPlayer.PlaybackState.BUFFERING, SldpPlayer.Status.SUCCESS);
        }
    }
}
