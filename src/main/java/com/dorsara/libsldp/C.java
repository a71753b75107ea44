package com.dorsara.libsldp;

/**
 * Constants shared by the players.
 */
final class C {
    /**
     * Steady playback counts as on time while the deviation from the planned play time stays
     * below this many seconds (20 ms).
     */
    static final double STEADY_MIN_DEVIATION = 0.02;

    private C() {
    }
}
