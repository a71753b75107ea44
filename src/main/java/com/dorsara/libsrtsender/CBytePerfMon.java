package com.dorsara.libsrtsender;

/**
 * SRT connection statistics that SrtSender.getSrtStats fills in (the counters of SRT's
 * CBytePerfMon: totals since the connection started, rates and link state).
 */
public class CBytePerfMon {
    public long msTimeStamp;          // time since the connection started, ms

    public long pktSentTotal;
    public long pktRecvTotal;
    public int pktSndLossTotal;
    public int pktRcvLossTotal;
    public int pktRetransTotal;
    public int pktSndDropTotal;
    public int pktRcvDropTotal;
    public long byteSentTotal;
    public long byteRecvTotal;
    public long byteRetransTotal;
    public long byteSndDropTotal;
    public long byteRcvDropTotal;

    public double mbpsSendRate;
    public double mbpsRecvRate;
    public double mbpsBandwidth;
    public double msRTT;
    public int pktFlowWindow;
    public int pktCongestionWindow;
    public int pktFlightSize;
    public int msSndBuf;
    public int msRcvBuf;
    public int byteAvailSndBuf;
    public int byteAvailRcvBuf;
    public int msSndTsbPdDelay;
    public int msRcvTsbPdDelay;
}
