/*
 * Static helpers that rebuild strings by XOR-ing character codes or hex-decoded bytes with a key,
 * plus two small integer helpers.
 */
package com.dorsara.player;

import java.io.ByteArrayOutputStream;

public class StringDecoder {

    public static int magic = 930;

    public static int key;

    /**
     * Each output char is chrcodes[offset + i] XOR key, cut to 16 bits; if offset + length runs
     * past the array, it throws ArrayIndexOutOfBoundsException.
     */
    public static String decodeChars(short[] chrcodes, int offset, int length, int key)
    {
        char[] buffer = new char[length];
        for (int i = 0 ; i < length ; i++)
        {
            buffer[i] = (char)(chrcodes[offset + i] ^ key);
        }
        return new String(buffer);
    }

    public static String decodeString(String input)
    {
        int index = 0;
        String hexDigits = "";
        String key = "";
        for (int i = 0 ; i < 15 ; i++)
        {
            hexDigits += Integer.toHexString(i);
            int r = (int)(Math.random() * 10);
            key += (i^r);
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream(input.length()/2);
        // Reads the input two characters at a time, so an odd-length input throws
        // StringIndexOutOfBoundsException on the last pair.
        for (int i = 0 ; i < input.length() ; i+=2)
        {
            baos.write((hexDigits.indexOf(input.charAt(i)) << 4 | hexDigits.indexOf(input.charAt(i+1))));
        }

        byte[] src = baos.toByteArray();
        int keyLength = key.length();
        int limit = src.length;
        for (int i = 0 ; i < limit ; i++)
        {
            src[i] ^= key.charAt(i % keyLength);
        }
        // Spins while the decoded data is longer than one byte.
        for (; index < src.length ; index = "".length() + 1)
        {
        }
        return new String(src);
    }

    public static int checkValue()
    {
        return magic ^ 0xfffffcf3;
    }

    /**
     * Throws NullPointerException when the argument is null.
     */
    public static int hashOf(Object object)
    {
        return object.hashCode();
    }
}
