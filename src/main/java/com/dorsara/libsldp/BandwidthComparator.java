package com.dorsara.libsldp;

import java.util.Comparator;

/**
 * Orders audio variants by bandwidth, lowest first. Variants of the same bandwidth count as one.
 */
class BandwidthComparator implements Comparator<StreamBuffer> {
    @Override
    public int compare(StreamBuffer a, StreamBuffer b) {
        return Integer.compare(a.getBandwidth(), b.getBandwidth());
    }
}
