package com.dorsara.libsldp;

/**
 * Decoding and presentation time of a frame, counted in units of its timescale (ticks per
 * second). For example, dts 180000 at timescale 90000 is 2000 ms.
 */
class Timestamp {
    private final long mDts;
    private final long mPts;
    private final int mTimescale;

    /**
     * Zero time in milliseconds.
     */
    Timestamp() {
        this(0);
    }

    /**
     * A time in milliseconds, used as both decoding and presentation time.
     */
    Timestamp(long ms) {
        this(ms, ms, 1000);
    }

    Timestamp(long dts, long pts, int timescale) {
        mDts = dts;
        mPts = pts;
        mTimescale = timescale;
    }

    long pts() {
        return mPts;
    }

    long dtsMs() {
        return mDts * 1000 / mTimescale;
    }

    long ptsMs() {
        return mPts * 1000 / mTimescale;
    }

    long dtsUs() {
        return mDts * 1000_000 / mTimescale;
    }

    long ptsUs() {
        return mPts * 1000_000 / mTimescale;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Timestamp other = (Timestamp) o;
        return mDts == other.mDts && mPts == other.mPts && mTimescale == other.mTimescale;
    }
}
