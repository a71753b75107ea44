package com.dorsara.libsldp;

/**
 * A decoded video frame waiting in the decoder: its output buffer index and presentation time.
 */
class RenderItem {
    int index;
    long presentationTimeMs;
}
