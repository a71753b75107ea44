package com.dorsara.libsldp;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * AMF0 encoding for RTMP commands. Writers put at the buffer's position and advance it. Readers
 * take an absolute index and never move the position: the message ends at the buffer's position,
 * as RtmpMessageStream expects, and reading past it throws RtmpHelperException. Strings are
 * decoded one character per byte, so a string's length equals its encoded size.
 */
class RtmpHelper {

    static final int AMF0_NUMBER = 0;
    static final int AMF0_BOOLEAN = 1;
    static final int AMF0_STRING = 2;
    static final int AMF0_OBJECT = 3;
    static final int AMF0_NULL = 5;
    static final int AMF0_UNDEFINED = 6;
    static final int AMF0_REFERENCE = 7;
    static final int AMF0_ECMA_ARRAY = 8;
    static final int AMF0_OBJECT_END = 9;
    static final int AMF0_STRICT_ARRAY = 10;
    static final int AMF0_DATE = 11;
    static final int AMF0_LONG_STRING = 12;
    static final int AMF0_UNSUPPORTED = 13;
    static final int AMF0_XML_DOCUMENT = 15;
    static final int AMF0_TYPED_OBJECT = 16;

    /**
     * Malformed AMF0 data: a wrong type, or a value running past the end of the message.
     */
    static class RtmpHelperException extends Exception {
        RtmpHelperException(String message) {
            super(message);
        }
    }

    private RtmpHelper() {
    }

    static void rtmp_write_string(ByteBuffer bb, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        bb.put((byte) AMF0_STRING);
        bb.putShort((short) bytes.length);
        bb.put(bytes);
    }

    static void rtmp_write_number(ByteBuffer bb, double value) {
        bb.put((byte) AMF0_NUMBER);
        bb.putDouble(value);
    }

    static void rtmp_write_bool(ByteBuffer bb, byte value) {
        bb.put((byte) AMF0_BOOLEAN);
        bb.put(value != 0 ? (byte) 1 : (byte) 0);
    }

    static void rtmp_write_null(ByteBuffer bb) {
        bb.put((byte) AMF0_NULL);
    }

    static void rtmp_write_object_start(ByteBuffer bb) {
        bb.put((byte) AMF0_OBJECT);
    }

    /**
     * A property name inside an object: 16-bit length and the name, without type marker.
     */
    static void rtmp_write_field_name(ByteBuffer bb, String name) {
        byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
        bb.putShort((short) bytes.length);
        bb.put(bytes);
    }

    static void rtmp_write_object_end(ByteBuffer bb) {
        bb.put((byte) 0);
        bb.put((byte) 0);
        bb.put((byte) AMF0_OBJECT_END);
    }

    private static void check(ByteBuffer bb, int pos, int size) throws RtmpHelperException {
        if (pos < 0 || size < 0 || pos + size > bb.position()) {
            throw new RtmpHelperException("AMF0 value at " + pos + " (" + size + " bytes) passes the end "
                    + bb.position());
        }
    }

    private static int u16(ByteBuffer bb, int pos) throws RtmpHelperException {
        check(bb, pos, 2);
        return ((bb.get(pos) & 0xff) << 8) | (bb.get(pos + 1) & 0xff);
    }

    private static long u32(ByteBuffer bb, int pos) throws RtmpHelperException {
        check(bb, pos, 4);
        return ((long) (bb.get(pos) & 0xff) << 24) | ((bb.get(pos + 1) & 0xff) << 16)
                | ((bb.get(pos + 2) & 0xff) << 8) | (bb.get(pos + 3) & 0xff);
    }

    private static String text(ByteBuffer bb, int pos, int length) throws RtmpHelperException {
        check(bb, pos, length);
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = bb.get(pos + i);
        }
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    static int rtmp_read_object_type(ByteBuffer bb, int pos) throws RtmpHelperException {
        check(bb, pos, 1);
        return bb.get(pos) & 0xff;
    }

    private static void expect(ByteBuffer bb, int pos, int type) throws RtmpHelperException {
        int actual = rtmp_read_object_type(bb, pos);
        if (actual != type) {
            throw new RtmpHelperException("AMF0 type " + actual + " at " + pos + ", expected " + type);
        }
    }

    static double rtmp_read_number(ByteBuffer bb, int pos) throws RtmpHelperException {
        expect(bb, pos, AMF0_NUMBER);
        check(bb, pos + 1, 8);
        return bb.getDouble(pos + 1);
    }

    static boolean rtmp_read_bool(ByteBuffer bb, int pos) throws RtmpHelperException {
        expect(bb, pos, AMF0_BOOLEAN);
        check(bb, pos + 1, 1);
        return bb.get(pos + 1) != 0;
    }

    /**
     * A short string (type, 16-bit length, bytes): its encoded size is 3 + length().
     */
    static String rtmp_read_string(ByteBuffer bb, int pos) throws RtmpHelperException {
        expect(bb, pos, AMF0_STRING);
        return text(bb, pos + 3, u16(bb, pos + 1));
    }

    /**
     * The 32-bit element count that follows an array's type marker; pos is the count's index.
     */
    static int rtmp_read_array_len(ByteBuffer bb, int pos) throws RtmpHelperException {
        long length = u32(bb, pos);
        return length > Integer.MAX_VALUE ? -1 : (int) length;
    }

    /**
     * The property name at pos (16-bit length and bytes), or null at the object end marker
     * (00 00 09) or at the end of the message.
     */
    static String rtmp_get_field_name(ByteBuffer bb, int pos) throws RtmpHelperException {
        if (pos + 2 > bb.position()) {
            return null;
        }
        int length = u16(bb, pos);
        if (length == 0 && pos + 2 < bb.position() && (bb.get(pos + 2) & 0xff) == AMF0_OBJECT_END) {
            return null;
        }
        return text(bb, pos + 2, length);
    }

    /**
     * Size of the properties from pos up to and including the object end marker.
     */
    private static int skip_properties(ByteBuffer bb, int pos) throws RtmpHelperException {
        int size = 0;
        String name;
        while ((name = rtmp_get_field_name(bb, pos + size)) != null) {
            size += 2 + name.length();
            size += rtmp_skip_field(bb, pos + size, 0, 0);
        }
        check(bb, pos + size, 3);
        return size + 3;
    }

    /**
     * Encoded size of the AMF0 value at pos, type marker included.
     */
    static int rtmp_skip_field(ByteBuffer bb, int pos, int depth, int maxDepth) throws RtmpHelperException {
        final int type = rtmp_read_object_type(bb, pos);
        int size;
        switch (type) {
            case AMF0_NUMBER:
                size = 9;
                break;
            case AMF0_BOOLEAN:
                size = 2;
                break;
            case AMF0_STRING:
                size = 3 + u16(bb, pos + 1);
                break;
            case AMF0_OBJECT:
                size = 1 + skip_properties(bb, pos + 1);
                break;
            case AMF0_NULL:
            case AMF0_UNDEFINED:
            case AMF0_UNSUPPORTED:
                size = 1;
                break;
            case AMF0_REFERENCE:
                size = 3;
                break;
            case AMF0_ECMA_ARRAY:
                check(bb, pos + 1, 4);
                size = 5 + skip_properties(bb, pos + 5);
                break;
            case AMF0_STRICT_ARRAY: {
                final int count = rtmp_read_array_len(bb, pos + 1);
                if (count < 0) {
                    throw new RtmpHelperException("bad array length at " + pos);
                }
                size = 5;
                for (int i = 0; i < count; i++) {
                    size += rtmp_skip_field(bb, pos + size, 0, 0);
                }
                break;
            }
            case AMF0_DATE:
                size = 11;
                break;
            case AMF0_LONG_STRING:
            case AMF0_XML_DOCUMENT: {
                final long length = u32(bb, pos + 1);
                if (length > Integer.MAX_VALUE - 5) {
                    throw new RtmpHelperException("bad string length at " + pos);
                }
                size = 5 + (int) length;
                break;
            }
            case AMF0_TYPED_OBJECT: {
                final int nameLength = u16(bb, pos + 1);
                size = 3 + nameLength;
                size += skip_properties(bb, pos + size);
                break;
            }
            default:
                throw new RtmpHelperException("unsupported AMF0 type " + type + " at " + pos);
        }
        check(bb, pos, size);
        return size;
    }
}
