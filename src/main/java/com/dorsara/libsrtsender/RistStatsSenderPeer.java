package com.dorsara.libsrtsender;

/**
 * RIST sender statistics of one peer that SrtSender.getRistStatsSenderPeer fills in.
 */
public class RistStatsSenderPeer {
    public String cname;
    public int peerId;
    public long bandwidth;            // bit/s
    public long retryBufferBandwidth; // bit/s
    public long sent;                 // packets
    public long received;             // packets
    public long retransmitted;        // packets
    public double quality;            // percent
    public int rtt;                   // ms
}
