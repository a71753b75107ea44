/*
 * Builds a new stream from a name and URI, with buffering set to 1000 and pbkeylen set to 16.
 */
package com.dorsara.player;

import com.dorsara.player.entity.Stream;

public class StreamHelper {

    public static Stream newStream(String name, String uri) {
        Stream stream = new Stream();
        stream.setName(name);
        stream.setUri(uri);
        stream.setBuffering(1000); // default values
        stream.setPbkeylen(16);
        return stream;
    }
}
