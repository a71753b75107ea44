/*
 * Public playback settings with defaults: audio-and-video mode and 1000 ms buffering and
 * threshold. The capture policy is ALLOW_CAPTURE_BY_ALL only on SDK versions above P, and 0
 * otherwise.
 */
package com.dorsara.libsldp;

import android.media.AudioAttributes;
import android.os.Build;

public class PlayerConfig {
    public SldpPlayer.Mode mode = SldpPlayer.Mode.AUDIO_VIDEO;
    public int bufferingMs = 1000;
    public int thresholdMs = 1000;
    public int usage = AudioAttributes.USAGE_UNKNOWN;
    public int contentType = AudioAttributes.CONTENT_TYPE_UNKNOWN;
    public int capturePolicy;
    public boolean disableMediaSyncApi;
    public PlayerConfig() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            capturePolicy = AudioAttributes.ALLOW_CAPTURE_BY_ALL;
        }
    }
}
