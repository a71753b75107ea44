/*
 * Tracks the buffered duration and byte counts for one StreamBuffer. onProduced counts each item
 * added and onConsumed each item taken, and stream listeners hear when the buffer falls under 500
 * ms or 200 ms. A bandwidth probe runs as a small state machine: startProbe arms it, the next
 * produced item starts its clock, it ends once the items span about the requested duration, and
 * onGetProbeResults resets it.
 */
package com.dorsara.libsldp;

class Metrics {
    private static final String TAG = "Metrics";
    private static final long TEST_DURATION = 10;
    private static final long PROBE_BIAS_MS = 100;
    private static final int CRITICAL_BUFFER_MS = 200;
    private static final int LOW_BUFFER_MS = 500;
    private static final long NSEC_IN_SEC = 1000L * 1000 * 1000;
    enum PROBE_STATE {NONE, SHOULD_START, IN_PROGRESS, DONE}
    private long mDecoderBufferLvlMs;
    private StreamBuffer buffer;
    long bufferLvlMs;
    long bytesBandwidth;
    long bytesRate;
    long bytesProbe;
    long probeDurationMs;
    long probeStartDtsMs;
    long probeStartRealTimeNs;
    long probeEndRealTimeNs;
    PROBE_STATE probe = PROBE_STATE.NONE;
    long testStartTimeNs = -1;

    Metrics(StreamBuffer streamBuffer) {
        buffer = streamBuffer;
    }
    boolean canStartProbe() {
        return (probe == PROBE_STATE.NONE) || (probe == PROBE_STATE.DONE);
    }
    long getProbeRealTimeMs() {
        // Converts the probe's wall-clock span from nanoseconds to milliseconds.
        return (probeEndRealTimeNs - probeStartRealTimeNs) / (1000 * 1000);
    }
    boolean isProbeDone() {
        return probe == PROBE_STATE.DONE;
    }
    void onConsumed(BufferItem item) {
        bytesRate += item.getData().length;
        // Decoder level plus the dts gap from this item to the newest buffered one: 100 + (5000 −
        // 4700) = 400 ms falls in the low-buffer range.
        bufferLvlMs = mDecoderBufferLvlMs + (buffer.endTs().dtsMs() - item.ts().dtsMs());
        if (bufferLvlMs < CRITICAL_BUFFER_MS) {
            StreamListener streamListener = ConnectionManager.INSTANCE.getStreamListener(buffer.getConnectionId());
            if (streamListener != null) {
                streamListener.onCriticalBuffer(buffer, bufferLvlMs);
            }
        } else if (bufferLvlMs < LOW_BUFFER_MS) {
            StreamListener streamListener = ConnectionManager.INSTANCE.getStreamListener(buffer.getConnectionId());
            if (streamListener != null) {
                streamListener.onLowBuffer(buffer, bufferLvlMs);
            }
        }
    }
    void onGetProbeResults() {
        probe = PROBE_STATE.NONE;
    }
    void onProduced(BufferItem item) {
        bytesBandwidth += item.getData().length;
        if (probe == PROBE_STATE.SHOULD_START) {
            probeStartDtsMs = item.ts().dtsMs();
            probeStartRealTimeNs = System.nanoTime();
            probe = PROBE_STATE.IN_PROGRESS;
        }
        if (probe == PROBE_STATE.IN_PROGRESS) {
            bytesProbe += item.getData().length;
            // Ends within PROBE_BIAS_MS of the target: start 1000 and duration 2000 end at item
            // 2900 (3000 ≥ 3000), and probeDurationMs becomes the real span of 1900.
            if (item.ts().dtsMs() + PROBE_BIAS_MS >= probeStartDtsMs + probeDurationMs) {
                probeDurationMs = item.ts().dtsMs() - probeStartDtsMs;
                probeEndRealTimeNs = System.nanoTime();
                probe = PROBE_STATE.DONE;
            }
        }
    }
    void resetBandwidth() {
        bytesBandwidth = 0;
    }
    void resetRate() {
        bytesRate = 0;
    }
    void setDecoderBufferLvl(long decoderBufferLvlMs) {
        mDecoderBufferLvlMs = decoderBufferLvlMs;
    }
    /**
     * Clears earlier results and only arms the probe; timing begins at the next produced item.
     */
    void startProbe(long probeDurationMs) {
        bytesProbe = 0;
        probeStartDtsMs = 0;
        this.probeDurationMs = probeDurationMs;
        probeEndRealTimeNs = probeStartRealTimeNs = 0;
        probe = PROBE_STATE.SHOULD_START;
    }

}
