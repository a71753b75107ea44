package com.dorsara.libsldp;

import java.util.Comparator;

/**
 * Orders video variants by height, then width: lowest resolution first. Variants of the same
 * size count as one.
 */
class ResolutionComparator implements Comparator<StreamBuffer> {
    @Override
    public int compare(StreamBuffer a, StreamBuffer b) {
        final SldpPlayer.Size sa = a.getSize();
        final SldpPlayer.Size sb = b.getSize();
        final int ha = sa != null ? sa.height : 0;
        final int hb = sb != null ? sb.height : 0;
        if (ha != hb) {
            return Integer.compare(ha, hb);
        }
        final int wa = sa != null ? sa.width : 0;
        final int wb = sb != null ? sb.width : 0;
        return Integer.compare(wa, wb);
    }
}
