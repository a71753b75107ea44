package com.dorsara.libsldp;

/**
 * One compressed frame of a StreamBuffer. Message indexes grow by one per frame written, so a
 * reader asks for the next index after the item it got.
 */
class BufferItem {
    private final long mMessageIndex;
    private final Timestamp mTs;
    private final byte[] mData;

    BufferItem(long messageIndex, Timestamp ts, byte[] data, boolean keyFrame) {
        mMessageIndex = messageIndex;
        mTs = ts;
        mData = data;
    }

    long getMessageIndex() {
        return mMessageIndex;
    }

    Timestamp ts() {
        return mTs;
    }

    byte[] getData() {
        return mData;
    }
}
