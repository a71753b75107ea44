/*
 * Holds the settings for one SRT connection (endpoint, encryption, latency, stream id, bandwidth
 * limit and connect mode), which SrtConnection reads when it registers and connects.
 */
package com.dorsara.libsldp;

public class SrtConfig {
    public String host;
    public int port;
    public String passphrase;
    public int pbkeylen;
    public int latency;
    public String streamid;
    public int maxbw;

    /**
     * Values for connectMode, which is passed unchanged to srtConnect.
     */
    public static final int CALLER = 0;
    public static final int LISTENER = 1;
    public static final int RENDEZVOUS = 2;

    public int connectMode;

    @Override
    public String toString() {
        return "host=" + host +
                ";port=" + port +
                ";has passphrase=" + (passphrase != null && !passphrase.isEmpty()) +
                ";pbkeylen=" + pbkeylen +
                ";latency=" + latency +
                ";streamid=" + streamid +
                ";maxbw=" + maxbw;
    }
}
