package com.dorsara.player;

public class StreamHelper {

    public static Stream newStream(String name, String uri) {
        Stream stream = new Stream();
        stream.name = name;
        stream.uri = uri;
        // Every field not set here keeps the Java default of 0, false or null.
        stream.buffering = 1000; // default values
        stream.pbkeylen = 16;
        return stream;
    }
}
