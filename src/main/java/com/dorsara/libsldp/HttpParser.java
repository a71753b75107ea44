package com.dorsara.libsldp;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Parses the head of an HTTP response ("HTTP/1.1 200 OK") or of a SHOUTcast/Icecast one
 * ("ICY 200 OK"): status line and header fields up to the empty line. Each call parses the bytes
 * from the start again, so a caller passes everything received so far until the head is
 * complete.
 */
class HttpParser {
    private static final String TAG = "HttpParser";

    private boolean mComplete;
    private int mStatusCode;
    private String mStatusText = "";
    private final Map<String, String> mHeaders = new HashMap<>();

    /**
     * @return the size of the head including its empty line once it is complete, 0 while more
     * bytes are needed, -1 when the bytes are not an HTTP or ICY response
     */
    int parse(byte[] data, int length) {
        mComplete = false;
        mStatusCode = 0;
        mStatusText = "";
        mHeaders.clear();

        final int prefix = Math.min(length, 4);
        final String start = new String(data, 0, prefix, StandardCharsets.ISO_8859_1);
        if (!"HTTP".startsWith(start) && !"ICY ".startsWith(start)) {
            Log.e(TAG, "not an HTTP response: " + start);
            return -1;
        }

        int headEnd = -1;
        int headSize = 0;
        for (int i = 0; i < length; i++) {
            if (data[i] != '\n') {
                continue;
            }
            if (i + 2 < length && data[i + 1] == '\r' && data[i + 2] == '\n') {
                headEnd = i;
                headSize = i + 3;
                break;
            }
        }
        if (headEnd < 0) {
            return 0;
        }

        final String head = new String(data, 0, headEnd, StandardCharsets.ISO_8859_1);
        final String[] lines = head.split("\r?\n");
        final String[] status = lines[0].trim().split(" ", 3);
        if (status.length < 2) {
            Log.e(TAG, "bad status line: " + lines[0]);
            return -1;
        }
        try {
            mStatusCode = Integer.parseInt(status[1].trim());
        } catch (NumberFormatException e) {
            Log.e(TAG, "bad status code: " + lines[0]);
            return -1;
        }
        mStatusText = status.length > 2 ? status[2].trim() : "";
        for (int i = 1; i < lines.length; i++) {
            final int colon = lines[i].indexOf(':');
            if (colon <= 0) {
                continue;
            }
            final String name = lines[i].substring(0, colon).trim().toLowerCase(Locale.ENGLISH);
            mHeaders.put(name, lines[i].substring(colon + 1).trim());
        }
        mComplete = true;
        return headSize;
    }

    boolean getComplete() {
        return mComplete;
    }

    int getStatusCode() {
        return mStatusCode;
    }

    String getStatusText() {
        return mStatusText;
    }

    /**
     * Value of a header field (name case-insensitive), or null.
     */
    String getHeader(String name) {
        return mHeaders.get(name.toLowerCase(Locale.ENGLISH));
    }

    /**
     * The media type of Content-Type without parameters, "" when absent.
     */
    String getContentType() {
        final String contentType = getHeader("content-type");
        if (contentType == null) {
            return "";
        }
        final int semicolon = contentType.indexOf(';');
        return (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim();
    }

    /**
     * Bytes of audio between two ICY metadata blocks (icy-metaint), 0 when the server sends none.
     */
    int getMetadataInterval() {
        final String interval = getHeader("icy-metaint");
        if (interval == null) {
            return 0;
        }
        return Integer.parseInt(interval);
    }
}
