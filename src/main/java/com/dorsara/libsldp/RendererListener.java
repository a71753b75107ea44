package com.dorsara.libsldp;

import android.os.Handler;

/**
 * Receives the renderer state changes. Both callbacks run on the handler it returns.
 */
interface RendererListener {

    /* Must return handler, on which all listener functions will be called */
    Handler getHandler();

    void onAudioRenderStateChanged(RENDER_STATE state);

    void onVideoRenderStateChanged(RENDER_STATE state);
}
