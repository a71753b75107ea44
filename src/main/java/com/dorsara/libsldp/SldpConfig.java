package com.dorsara.libsldp;

/**
 * Settings of an SLDP stream, passed to SldpPlayer.createStream.
 */
public class SldpConfig {
    public String uri;
    public SldpPlayer.AbrMode abrMode = SldpPlayer.AbrMode.MANUAL;
    /**
     * The video variant closest to this size, not above it, plays first; null takes the lowest.
     */
    public SldpPlayer.Size initialResolution;
    /**
     * Automatic switching never goes above this height; null allows any.
     */
    public SldpPlayer.Size resolutionLimit;
    /**
     * Audio-only playback picks the audio variant closest to this bit rate, not above it.
     */
    public int preferredBitrate = 65 * 1000;
    public int offsetMs;
    public boolean steady;
}
