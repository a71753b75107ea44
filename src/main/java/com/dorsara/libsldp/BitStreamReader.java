package com.dorsara.libsldp;

/**
 * Reads a byte array bit by bit, most significant bit first, as the H.264/H.265 and VP9 headers
 * are written. Reading past the given size throws BitStreamReaderException.
 */
class BitStreamReader {

    /**
     * Thrown when a read or skip would pass the end of the data.
     */
    static class BitStreamReaderException extends Exception {
        BitStreamReaderException(String message) {
            super(message);
        }
    }

    private final byte[] mData;
    private final int mSizeBits;
    private int mPosBits;

    /**
     * @param data bytes to read
     * @param size number of bytes of data that may be read, counted from index 0
     */
    BitStreamReader(byte[] data, int size) {
        mData = data;
        mSizeBits = Math.max(0, Math.min(size, data.length)) * 8;
    }

    /**
     * A byte as the unsigned value 0..255.
     */
    static int toUnsigned(byte b) {
        return b & 0xff;
    }

    private void ensure(int bits) throws BitStreamReaderException {
        if (bits < 0 || mPosBits + bits > mSizeBits) {
            throw new BitStreamReaderException("end of data: position=" + mPosBits + " want=" + bits
                    + " size=" + mSizeBits);
        }
    }

    void skip(int bits) throws BitStreamReaderException {
        ensure(bits);
        mPosBits += bits;
    }

    int read_1_bit() throws BitStreamReaderException {
        ensure(1);
        int bit = (mData[mPosBits >> 3] >> (7 - (mPosBits & 7))) & 1;
        mPosBits++;
        return bit;
    }

    /**
     * Reads n bits (0..32) as an unsigned number; 32 bits come back in the int's bit pattern.
     */
    int read_uv(int n) throws BitStreamReaderException {
        ensure(n);
        int value = 0;
        for (int i = 0; i < n; i++) {
            value = (value << 1) | read_1_bit();
        }
        return value;
    }

    int read_u8() throws BitStreamReaderException {
        return read_uv(8);
    }

    int read_u32be() throws BitStreamReaderException {
        return read_uv(32);
    }

    /**
     * Unsigned Exp-Golomb code: n leading zeros, a one, then n bits. For example, 00111 is 6.
     */
    int read_ue() throws BitStreamReaderException {
        int leadingZeros = 0;
        while (read_1_bit() == 0) {
            leadingZeros++;
        }
        if (leadingZeros == 0) {
            return 0;
        }
        return (int) ((1L << leadingZeros) - 1 + (read_uv(leadingZeros) & 0xffffffffL));
    }

    /**
     * Signed Exp-Golomb code: 1, 2, 3, 4 map to 1, -1, 2, -2.
     */
    int read_se() throws BitStreamReaderException {
        int codeNum = read_ue();
        return (codeNum & 1) != 0 ? (codeNum + 1) / 2 : -(codeNum / 2);
    }
}
