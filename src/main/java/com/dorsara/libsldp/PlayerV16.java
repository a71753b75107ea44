/*
 * Plays an audio stream, a video stream or both, doing its work in runnables posted to one
 * handler. playAudio and playVideo post steps that install a stream and start its renderer.
 * Renderer state callbacks then post start checks that re-post themselves until enough data is
 * buffered, or until the steady deviation is small enough. Once playing, a TimeAnimator listener
 * releases decoded frames from a shared queue. In AUDIO_VIDEO mode it paces them by the audio
 * clock; otherwise it uses the animator's elapsed time. Both the animator and the audio-only watch
 * record the last rendered positions and call verifyStarvation, which fails playback with NO_DATA
 * when real time runs too far ahead.
 */
package com.dorsara.libsldp;

import android.animation.TimeAnimator;
import android.os.Handler;
import android.util.Log;

import com.dorsara.libsldp.SldpPlayer.Mode;
import com.dorsara.libsldp.SldpPlayer.PlaybackState;
import com.dorsara.libsldp.SldpPlayer.Status;

import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import static com.dorsara.libsldp.C.STEADY_MIN_DEVIATION;

class PlayerV16 extends Player {

    private static final String TAG = "PlayerV16";
    /**
     * Last audio clock reading in ms, stored by the render routine or the audio starvation watch
     * and compared with elapsed real time in verifyStarvation.
     */
    private long mAudioRenderPositionMs;
    /**
     * Decoded frames handed to the VideoRenderer through setVideoOut; pushVideoFrame peeks and
     * removes only the head, so frames leave in queue order.
     */
    private final Queue<RenderItem> mAvailableVideoBuffers = new ConcurrentLinkedQueue<>();
    /**
     * Timeline position of the last released frame, that is its pts minus mRenderStartPtsMs, used
     * by the starvation check.
     */
    private long mVideoRenderPtsMs;
    /**
     * Set to null on release; the posted start and switch steps check for null and stop.
     */
    private TimeAnimator mTimeAnimator = new TimeAnimator();

    PlayerV16(Handler aHandler) {
        super(aHandler);
    }

    /**
     * The audio renderer needs mRenderStartPtsMs, which only the first playVideo step sets, so
     * until then this re-checks every 100 ms on the handler.
     */
    private void maybeStartAudioRenderer() {
        if (mRenderStartPtsMs != -1) {
            startAudioRenderer();
        } else {
            getHandler().postDelayed(() -> maybeStartAudioRenderer(), 100);
        }
    }

    @Override
    public void onAudioRenderStateChanged(RENDER_STATE aState) {
        mAudioRenderState = aState;
        switch (mAudioRenderState) {
            // When audio starts in AUDIO_VIDEO mode, the video start check runs, and it also calls
            // play on the AudioTrack, so both streams begin together.
            case STARTED:
                switch (mMode) {
                    case AUDIO_ONLY:
                        getHandler().post(mMaybeStartAudio);
                        break;

                    case AUDIO_VIDEO:
                        getHandler().post(mMaybeStartVideo);
                        break;
                }
                break;

            case INITIALIZED:
                // The gain is applied again so that a volume set before this AudioTrack existed
                // takes effect.
                if (mAudioRenderer != null) {
                    mAudioTrack = mAudioRenderer.getAudioTrack();
                    setVolume(mGain);
                }
                break;

            case FAILED:
                notifyOnStateChange(PlaybackState.FAILED, Status.CODEC_ERROR, mAudioRenderer != null ? mAudioRenderer.getErrorMessage() : "");
                break;
        }
    }

    private final Runnable mMaybeStartVideo = new Runnable() {
        @Override
        public void run() {
            // Only runs while waiting for video; in any other state, or after release, it returns
            // without posting itself again, which ends the polling.
            if (mState != PlaybackState.UPDATING_VIDEO || mVideoStream == null
                    || mVideoRenderer == null || mTimeAnimator == null) {
                return;
            }

            boolean play = false;
            long awaitMs = 100;

            // In steady mode the deviation is read as seconds; for example 0.4 gives a 400 ms wait
            // before the next check.
            if (isSteadyMode()) {
                double timeDiff = mVideoStream.getDeviationForPlayTime(mVideoStream.startTs().dtsUs());
                Log.v(TAG, "MaybeStartVideo steady:" + timeDiff);
                if (timeDiff < STEADY_MIN_DEVIATION) {
                    play = true;
                } else {
                    awaitMs = (long)(timeDiff * 1000.0);
                }
            } else {
                // Buffered span is the DTS distance from stream start to end; for example start
                // 1000 and end 3500 give 2500 ms, enough when mBufferingMs is 2000.
                long bufferedMs = mVideoStream.endTs().dtsMs() - mVideoStream.startTs().dtsMs();
                Log.d(TAG, String.format("Video cache %dms", bufferedMs));
                if (bufferedMs >= mBufferingMs) {
                    play = true;
                }
            }

            if (play) {
                // Each animator tick runs the render routine; in AUDIO_VIDEO mode that routine
                // skips ticks until the audio clock stops returning -1.
                mTimeAnimator.setTimeListener(mVideoRenderRoutine);
                mTimeAnimator.start();
                if (mAudioTrack != null) {
                    mAudioTrack.play();
                }
                notifyOnStateChange(PlaybackState.PLAYING, Status.SUCCESS);
            } else {
                getHandler().postDelayed(mMaybeStartVideo, awaitMs);
            }
        }
    };

    private void notifyStarvation() {
        if (mState != PlaybackState.FAILED) {
            notifyOnStateChange(PlaybackState.FAILED, Status.NO_DATA);
        }
    }

    /**
     * Repeats while frames are being dropped, so several late frames can go in one tick; it stops
     * after a frame is rendered, or when the head frame is not yet due.
     */
    private void pushVideo(long aCurrentTimeMs) {
        boolean interrupt = false;
        while (!interrupt) {
            interrupt = pushVideoFrame(aCurrentTimeMs);
        }
    }

    private boolean pushVideoFrame(long aCurrentTimeMs) {
        boolean interrupt = true;
        RenderItem frame = mAvailableVideoBuffers.peek();
        if (frame != null) {
            // Example with start 1000 and clock 4500: pts 5000 gives drift -500 and is dropped in
            // AUDIO_VIDEO mode; pts 5400 gives timeline 4400 < 4500 and is rendered; pts 5600
            // stays queued.
            long drift = frame.presentationTimeMs - mRenderStartPtsMs - aCurrentTimeMs;
            if (isSteadyMode()) {
                Log.v(TAG, "Steady difference:" + mVideoStream.getDeviationForPlayTime(frame.presentationTimeMs * 1000));
            }
            if (drift < -300 && mMode == Mode.AUDIO_VIDEO) {
                Log.d(TAG, "Drift=" + drift + "ms" + " presentationTimeMs=" + frame.presentationTimeMs);
                interrupt = false;
                releaseOutputBuffer(frame, false);
            } else {
                if (frame.presentationTimeMs - mRenderStartPtsMs < aCurrentTimeMs) {
                    releaseOutputBuffer(frame, true);
                }
            }
        }
        return interrupt;
    }

    private void releaseOutputBuffer(RenderItem aRenderItem, boolean aRender) {
        // Removes the head, which callers peeked and passed in as aRenderItem.
        mAvailableVideoBuffers.remove();
        ((VideoRenderer)mVideoRenderer).releaseBuffer(aRenderItem, aRender);
        mVideoRenderPtsMs = aRenderItem.presentationTimeMs - mRenderStartPtsMs;
    }

    private final TimeAnimator.TimeListener mVideoRenderRoutine = new TimeAnimator.TimeListener() {
        @Override
        public void onTimeUpdate(TimeAnimator animation, long totalTimeMs, long deltaTimeMs) {
            try {
                // In AUDIO_VIDEO mode audio is the master clock; otherwise the time since the
                // animator started stands in for it.
                if (mMode == Mode.AUDIO_VIDEO) {
                    if (mAudioRenderer == null) {
                        return;
                    }
                    long audioTimeMs = ((AudioRenderer)mAudioRenderer).getAudioTimeMs();
                    if (audioTimeMs == -1) {
                        return;
                    }
                    pushVideo(audioTimeMs);
                    mAudioRenderPositionMs = audioTimeMs;
                } else {
                    pushVideo(totalTimeMs);
                }

                // Real time is refreshed before the positions recorded above are compared with it.
                updateRenderRealTime();
                verifyStarvation();
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
                notifyOnStateChange(PlaybackState.FAILED, Status.CODEC_ERROR, e.getMessage());
            }
        }
    };

    @Override
    public void onVideoRenderStateChanged(RENDER_STATE aState) {
        mVideoRenderState = aState;
        switch (mVideoRenderState) {
            case STARTED:
                // Only VIDEO_ONLY starts from here; in AUDIO_VIDEO mode the audio STARTED callback
                // posts the video start check.
                switch (mMode) {
                    case VIDEO_ONLY:
                        getHandler().post(mMaybeStartVideo);
                        break;
                }
                break;

            case INITIALIZED:
                break;

            case FAILED:
                notifyOnStateChange(PlaybackState.FAILED, Status.CODEC_ERROR);
                break;
        }
    }

    private final Runnable mMaybeStartAudio = new Runnable() {
        @Override
        public void run() {
            // Needs the AudioTrack taken from the renderer on INITIALIZED, and state BUFFERING,
            // which playAudio sets again when the stream is replaced.
            if (mState != PlaybackState.BUFFERING || mAudioStream == null || mAudioRenderer == null
                    || mAudioTrack == null) {
                return;
            }

            boolean play = false;
            long awaitMs = 100;

            if (isSteadyMode()) {
                double timeDiff = mAudioStream.getDeviationForPlayTime(mAudioStream.startTs().dtsUs());
                Log.v(TAG, "MaybeStartAudio steady:" + timeDiff);
                if (timeDiff < STEADY_MIN_DEVIATION) {
                    play = true;
                } else {
                    awaitMs = (long)(timeDiff * 1000.0);
                }
            } else {
                long bufferedMs = mAudioStream.endTs().dtsMs() - mAudioStream.startTs().dtsMs();
                Log.d(TAG, String.format("Audio cache %dms", bufferedMs));
                if (bufferedMs >= mBufferingMs) {
                    play = true;
                }
            }

            if (play) {
                mAudioTrack.play();
                notifyOnStateChange(PlaybackState.PLAYING, Status.SUCCESS);
                // This watch does the starvation work of the video render routine when there is no
                // video; the start check that posts it runs only in AUDIO_ONLY mode.
                getHandler().postDelayed(mAudioStarvationWatch, 100);
            } else {
                getHandler().postDelayed(mMaybeStartAudio, awaitMs);
            }
        }
    };

    private final Runnable mAudioStarvationWatch = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling once the renderer is gone; playAudio also removes it before a
            // stream switch.
            if (mAudioRenderer == null) {
                return;
            }
            mAudioRenderPositionMs = ((AudioRenderer)mAudioRenderer).getAudioTimeMs();
            updateRenderRealTime();
            verifyStarvation();
            getHandler().postDelayed(mAudioStarvationWatch, 100);
        }
    };

    @Override
    void playAudio(StreamBuffer aStreamBuffer) {
        if (mMode == Mode.VIDEO_ONLY) { // no audio renderer in mode video only
            Log.e(TAG, String.format("Ignore %s %s %s",
                    aStreamBuffer.getStream(), aStreamBuffer.getType(), mMode));
            aStreamBuffer.cancel();
            return;
        }

        Log.d(TAG, String.format("Play %s %s %s",
                aStreamBuffer.getStream(), aStreamBuffer.getType(), mMode));

        // When the audio stream is replaced, the old renderer is released and the state reset on
        // the handler. Because posts run in order, this happens before the new stream starts
        // below. In AUDIO_VIDEO mode the new track starts through the video start check.
        if (mAudioStream != null) {
            // The removal takes effect at once, while the release of the old renderer waits in the
            // queue behind earlier posts.
            getHandler().removeCallbacks(mAudioStarvationWatch);
            getHandler().post(() -> {
                releaseAudioRenderer();
                // Resetting the state lets the start check for this mode pass its state guard
                // again for the new track.
                mState = mMode == Mode.AUDIO_VIDEO ? PlaybackState.UPDATING_VIDEO : PlaybackState.BUFFERING;
                mRenderStartRealTimeNs = -1;
            });
        }
        getHandler().post(() -> {
            mAudioStream = aStreamBuffer;
            switch (mMode) {
                case AUDIO_ONLY:
                    startAudioRenderer();
                    break;

                case AUDIO_VIDEO:
                    maybeStartAudioRenderer();
                    break;
            }
        });
    }

    @Override
    void playVideo(StreamBuffer aStreamBuffer) {
        if (mMode == Mode.AUDIO_ONLY) { // no video renderer in mode audio only
            Log.e(TAG, String.format("Ignore %s %s %s",
                    aStreamBuffer.getStream(), aStreamBuffer.getType(), mMode));
            aStreamBuffer.cancel();
            return;
        }

        Log.d(TAG, String.format("Play %s %s %s",
                aStreamBuffer.getStream(), aStreamBuffer.getType(), mMode));

        if (mVideoStream != null) {
            // Only an adaptive renderer can switch streams in place; otherwise the new buffer is
            // cancelled and the current video keeps playing.
            if (mVideoRenderer != null && mVideoRenderer.isAdaptive()) {
                getHandler().post(() -> {
                    // Checked again on the handler, because release may have run between the post
                    // and this step.
                    if (mVideoRenderer == null || mTimeAnimator == null) {
                        return;
                    }
                    mVideoRenderer.switchTo(aStreamBuffer);
                    mVideoStream = aStreamBuffer;
                    notifyOnStateChange(PlaybackState.UPDATING_VIDEO, Status.SUCCESS);
                });
            } else {
                Log.e(TAG, String.format("Ignore switch to %s", aStreamBuffer.getStream()));
                aStreamBuffer.cancel();
            }
        } else {
            getHandler().post(() -> {
                mVideoStream = aStreamBuffer;
                // The first video stream's start PTS becomes timeline zero for frame timing, the
                // video starvation position and the start of the audio renderer.
                mRenderStartPtsMs = mVideoStream.startTs().ptsMs();
                startVideoRenderer();
                notifyOnStateChange(PlaybackState.UPDATING_VIDEO, Status.SUCCESS);
            });
        }
    }

    @Override
    void playLowestVideo(StreamBuffer aStreamBuffer) {
    }

    @Override
    void release() {
        release(() -> {
            // Ends the animator before the renderers are released, and nulls it so that pending
            // start and switch steps return early.
            if (mTimeAnimator != null) {
                mTimeAnimator.end();
                mTimeAnimator = null;
            }
            releaseVideoRenderer();
            releaseAudioRenderer();
            if (mAudioTrack != null) {
                mAudioTrack.release();
                mAudioTrack = null;
            }
        });
    }

    @Override
    void startAudioRenderer() {
        mAudioRenderer = new AudioRenderer();
        initAndRunAudioRenderer();
        if (isSteadyMode()) {
            mAudioRenderer.setBuffering(250);
        }
    }

    private void startVideoRenderer() {
        // Without codec data the renderer cannot be configured, so this throws before any renderer
        // is created.
        if (mVideoStream.getCodecData() == null) {
            throw new RuntimeException();
        }

        mVideoRenderer = new VideoRenderer();
        mVideoRenderer.setListener(this);
        mVideoRenderer.setStreamBuffer(mVideoStream);
        mVideoRenderer.setMaxVideoSize(mMaxWidth, mMaxHeight);
        mVideoRenderer.setCodecData(mVideoStream.getCodecData());
        mVideoRenderer.setSurface(mSurface);
        ((VideoRenderer)mVideoRenderer).setVideoOut(mAvailableVideoBuffers);
        // A failure in prepare or start fails playback with CODEC_ERROR instead of reaching the
        // handler.
        try {
            mVideoRenderer.prepare();
            mVideoRenderer.start();
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            notifyOnStateChange(PlaybackState.FAILED, Status.CODEC_ERROR, e.getMessage());
        }
    }

    @Override
    void verifyStarvation() {
        // Elapsed real time since rendering started, in ms, on the same zero-based timeline as
        // both recorded positions.
        long currentTimeMs = TimeUnit.NANOSECONDS.toMillis(mRenderRealTimeNs - mRenderStartRealTimeNs);
        if (mAudioStream != null) {
            long timeDiff = mAudioRenderPositionMs - currentTimeMs;
            // Example: threshold 1000, audio at 4000 and real time 5200 gives 5200 > 5000, so it
            // logs -1200 and fails; notifyStarvation skips the notify when already FAILED.
            if (currentTimeMs > mAudioRenderPositionMs + mThresholdMs) {
                Log.e(TAG, String.format(Locale.ENGLISH, "No audio data %dms", timeDiff));
                notifyStarvation();
            }
        }
        if (mVideoStream != null) {
            long timeDiff = mVideoRenderPtsMs - currentTimeMs;
            if (currentTimeMs > mVideoRenderPtsMs + mThresholdMs) {
                Log.e(TAG, String.format(Locale.ENGLISH, "No video data %dms", timeDiff));
                notifyStarvation();
            }
        }
    }
}
