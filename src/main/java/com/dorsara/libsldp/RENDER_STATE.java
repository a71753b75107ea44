package com.dorsara.libsldp;

/**
 * Life cycle of an audio or video renderer thread as reported to its RendererListener.
 */
enum RENDER_STATE {
    READY,       // created, decoder not yet producing
    INITIALIZED, // output (AudioTrack) created
    STARTED,     // output is filled and playback may start
    FAILED,      // decoder or output failed
}
