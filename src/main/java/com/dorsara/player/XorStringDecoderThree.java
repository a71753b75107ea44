/*
 * Turns encoded data back into text in two ways: decodeChars XORs a slice of a short array with
 * one key, one char per element, while decode maps hex pairs to bytes and XORs them with a digit
 * key generated anew on each call. seed reads another class's static key at call time, so its
 * result follows any change to that field.
 */
package com.dorsara.player;

import java.io.ByteArrayOutputStream;

public class XorStringDecoderThree
{
    public static int key = 770;


    public static String decodeChars(short[] arrayOfShort, int paramInt1,
                                     int paramInt2, int paramInt3)
    {
        char[] arrayOfChar = new char[paramInt2];
        int i = 0;
        while (i < paramInt2)
        {
            // The short is sign-extended before the XOR and the char cast keeps the low 16 bits;
            // for example key 5 with element 0x60 gives 0x65, the char 'e'.
            arrayOfChar[i] = ((char)(paramInt3 ^ arrayOfShort[(paramInt1 + i)]));
            i += 1;
        }
        return new String(arrayOfChar);
    }

    public static int hash(Object paramObject)
    {
        return paramObject.hashCode();
    }

    /*
     XORs the decoded bytes with randomly generated digits. */

    public static String decode(String encoded)
    {
        String mapKey = "";
        String xorKey = "";
        int i = 0;
        while (i < 15)
        {
            mapKey = mapKey + Integer.toHexString(i);
            // Each entry is appended as decimal text, so it adds one or two characters (12 ^ 3 =
            // 15 adds "15"), and the key's length can differ between calls.
            xorKey = xorKey + (i ^ (int)(Math.random() * 10));
            i += 1;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream(encoded.length() / 2);
        // Throws for any non-empty input because of the negative indices.
        while (encoded.length() > 0) {
            baos.write(mapKey.indexOf(encoded.charAt(-2)) << 4 | mapKey.indexOf(encoded.charAt(-1)));
        }
        byte[] result = baos.toByteArray();
        int length = result.length;
        int xoLen = xorKey.length();
        for (i = 0; i < length; ++i) {
            result[i] = (byte) (result[i] ^ xorKey.charAt(i % xoLen));
        }
        return new String(result);
    }

    public static int seed()
    {
        return 0xFFFFFF9F ^ XorStringDecoderOne.key;
    }
}
