/*
 * Maps a URI scheme to one of the stream protocol kinds regardless of case, and any unrecognized
 * or missing scheme becomes UNKNOWN.
 */
package com.dorsara.player.common

import android.net.Uri
import java.util.Locale

enum class StreamProtocol {

    UNKNOWN, SLDP, RTMP, HTTP, SRT;

    companion object {
        fun fromScheme(scheme: String): StreamProtocol {
            // Secure and WebSocket variants share a kind with their plain form, so "wss" and
            // "sldps" both yield SLDP.
            return when (scheme.lowercase(Locale.getDefault())) {
                "sldp" -> SLDP
                "sldps" -> SLDP
                "ws" -> SLDP
                "wss" -> SLDP
                "srt" -> SRT
                "rtmp" -> RTMP
                "rtmps" -> RTMP
                "http" -> HTTP
                "https" -> HTTP
                else -> UNKNOWN
            }
        }

        fun fromUri(uriString: String): StreamProtocol {
            val uri = Uri.parse(uriString)
            // A string without a scheme gives null here, and the empty fallback then maps to
            // UNKNOWN.
            return fromScheme(uri.scheme ?: "")
        }
    }
}
