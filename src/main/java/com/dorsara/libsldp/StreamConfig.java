/*
 * Builds one flat set of stream settings by copying playback settings from a PlayerConfig and then
 * adding source settings from an SLDP config, an SRT host and port, or a bare URI. Each source
 * constructor first calls the player-only constructor, so player fields are set before source
 * fields. Fields that the chosen source does not set keep their defaults, such as manual ABR and a
 * preferred bitrate of 65000. toString renders the values as text and adds the SRT settings only
 * when they are present.
 */
package com.dorsara.libsldp;

import java.net.URI;
import java.net.URISyntaxException;

class StreamConfig {
    SldpPlayer.Mode mode;
    int bufferingMs;
    int thresholdMs;
    boolean disableMediaSyncApi;
    int usage;
    int contentType;
    int capturePolicy;

    int offsetMs;
    SldpPlayer.AbrMode abrMode = SldpPlayer.AbrMode.MANUAL;
    SldpPlayer.Size initialResolution;
    /**
     * 65 * 1000 gives 65000; only the SLDP constructor replaces it.
     */
    int preferredBitrate = 65 * 1000;
    SldpPlayer.Size resolutionLimit;
    boolean steady;

    String uri;

    SrtConfig srtConfig;

    StreamConfig(PlayerConfig playerConfig) {
        mode = playerConfig.mode;
        bufferingMs = playerConfig.bufferingMs;
        thresholdMs = playerConfig.thresholdMs;
        disableMediaSyncApi = playerConfig.disableMediaSyncApi;
        usage = playerConfig.usage;
        contentType = playerConfig.contentType;
        capturePolicy = playerConfig.capturePolicy;
    }

    StreamConfig(PlayerConfig playerConfig, SldpConfig sldpConfig) {
        this(playerConfig);

        uri = sldpConfig.uri;
        abrMode = sldpConfig.abrMode;
        initialResolution = sldpConfig.initialResolution;
        offsetMs = sldpConfig.offsetMs;
        preferredBitrate = sldpConfig.preferredBitrate;
        resolutionLimit = sldpConfig.resolutionLimit;
        steady = sldpConfig.steady;
    }

    StreamConfig(PlayerConfig playerConfig, SrtConfig srtConfig) {
        this(playerConfig);

        try {
            uri = new URI("srt", null, srtConfig.host, srtConfig.port, null, null, null).toString();
        } catch (URISyntaxException ignored) {
            // uri stays null when the host cannot form a valid URI
        }

        // Kept even when the URI could not be built, so toString still shows the SRT settings.
        this.srtConfig = srtConfig;
    }

    StreamConfig(PlayerConfig playerConfig, String uri) {
        this(playerConfig);
        this.uri = uri;
    }

    @Override
    public String toString() {
        String text = "uri=" + uri
                + "\nmode=" + mode
                + ";buffering=" + bufferingMs
                + ";threshold=" + thresholdMs
                + ";disableMediaSyncApi=" + disableMediaSyncApi

                + "\noffset=" + offsetMs
                + ";abrMode=" + abrMode
                + ";steady=" + steady
                + ";initialResolution=" + initialResolution
                + ";resolutionLimit=" + resolutionLimit
                + ";preferredBitrate=" + preferredBitrate;
        // Only the SRT constructor sets srtConfig; it is null for the other sources.
        if (srtConfig != null)
            text += "\n" + srtConfig;
        return text;
    }
}
