/*
 * Plays a stream URI full screen. Player and SRT settings can be passed as query parameters, and
 * they are removed from the URI before it reaches the player. Each recognised key overwrites a
 * local default. Any other parameter is kept, and the query is rebuilt from those leftovers with
 * the original scheme, authority, path and fragment. If the rebuilt URI cannot be formed, the
 * input string is used unchanged. The parsing is plain local code in the composable, so it repeats
 * on every recomposition, and then LarixPlayer is composed along with system UI hiding and
 * keep-screen-on.
 */
package com.dorsara.player.screen

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Devices
import androidx.compose.ui.tooling.preview.Preview
import com.dorsara.libsldp.SrtConfig
import com.dorsara.player.common.BITRATE_DEF
import com.dorsara.player.common.BUFFERING_DEF
import com.dorsara.player.common.HideSystemUi
import com.dorsara.player.common.KeepScreenOn
import com.dorsara.player.common.LATENCY_DEF
import com.dorsara.player.common.PBKEYLEN_DEF
import com.dorsara.player.common.getDisplaySize
import com.dorsara.player.common.parseBoolean
import com.dorsara.player.common.safeInt
import com.dorsara.player.player.LarixPlayer
import com.dorsara.player.theme.AppTheme
import java.net.URI
import java.net.URISyntaxException

/**
 * Full screen player for a stream URI; player and SRT options may be given in its query string.
 */
@Composable
fun PlayerScreen(uriStr: String) {
    val context = LocalContext.current
    val displaySize = getDisplaySize(context)

    // This starts as the input string and is replaced only when the query rebuild below succeeds.
    var videoUri: String = uriStr
    var bitrate: Int = BITRATE_DEF
    var bufferingMs: Int = BUFFERING_DEF
    var offsetMs: Int = 0
    var isSteady: Boolean = false

    // SRT parameters.
    var srt_mode: Int = SrtConfig.CALLER
    var srt_latency: Int = LATENCY_DEF
    var srt_maxbw: Int = 0
    var srt_passphrase: String? = null
    var srt_pbkeylen: Int = PBKEYLEN_DEF
    var srt_streamId: String? = null

    /**
     * Known options are taken out of the query string, the remaining parameters stay in the URI.
     */
    val queryStartPos = uriStr.indexOf("?")
    // A URI without '?' skips all parsing and is played exactly as given, with every setting at
    // its default.
    if (queryStartPos >= 0) {
        val srcUri = Uri.parse(uriStr)
        val keysMap = mutableMapOf<String, String>()
        // queryParameterNames yields each distinct name once, and getQueryParameter returns the
        // first decoded value for that name, so a repeated key such as "bitrate=500&bitrate=900"
        // uses 500.
        for (key in srcUri.queryParameterNames) {
            val value = srcUri.getQueryParameter(key)
            when (key) {
                "bitrate" -> if (value != null) {
                    bitrate = value.safeInt(bitrate)
                }
                "buffering" -> if (value != null) {
                    bufferingMs = value.safeInt(bufferingMs)
                }
                "offset" -> if (value != null) {
                    offsetMs = value.safeInt(2000)
                }
                "streamid" -> if (value != null && value.isNotEmpty()) {
                    srt_streamId = value
                }
                "steady" -> if (value != null) {
                    isSteady = value.parseBoolean()
                }
                "mode" -> {
                    // A missing or unknown mode becomes CALLER.
                    srt_mode = when (value) {
                        "listener" -> SrtConfig.LISTENER
                        "rendezvous" -> SrtConfig.RENDEZVOUS
                        else -> SrtConfig.CALLER
                    }
                }
                "latency" -> if (value != null) {
                    srt_latency = value.safeInt(srt_latency)
                }
                "pbkeylen" -> if (value != null) {
                    srt_pbkeylen = value.safeInt(srt_pbkeylen)
                }
                "maxbw" -> if (value != null) {
                    srt_maxbw = value.safeInt()
                }
                "passphrase" -> if (value != null && value.isNotEmpty()) {
                    srt_passphrase = value
                }
                else -> {
                    // An unrecognised key with no value is stored as an empty string, so
                    // "?a&bitrate=500" leaves "a" in the rebuilt query as "a=".
                    keysMap[key] = value ?: ""
                }
            }
        }
        // The URISyntaxException catch below keeps videoUri as the raw input string, with the
        // settings parsed above still applied.
        try {
            val origUri: URI = URI(uriStr)
            var queryString: String? = null
            if (keysMap.isNotEmpty()) {
                // rebuild query string
                val sb = StringBuilder()
                for (key in keysMap.keys) {
                    if (sb.isNotEmpty()) {
                        sb.append('&')
                    }
                    sb.append(key)
                    sb.append('=')
                    // Values are appended as decoded strings, and the multi-argument URI
                    // constructor below quotes characters that are not legal in a URI.
                    sb.append(keysMap[key])
                }
                queryString = sb.toString()
            }
            val fragment: String? = origUri.fragment
            // Passing the authority keeps any user info, host and port from the original URI as
            // they were.
            val adaptedUri = URI(origUri.scheme, origUri.authority, origUri.path, queryString, fragment)
            videoUri = adaptedUri.toString()
        } catch (e: URISyntaxException) {
            // keep the original URI string
        }
    }

    // Only the values parsed from the query, or their defaults, are passed here. Any other
    // LarixPlayer options keep that function's own defaults.
    LarixPlayer(
        uri = videoUri,
        bufferingMs = bufferingMs,
        initialResolution = displaySize,
        preferredBitrate = bitrate,
        offsetMs = offsetMs,
        steady = isSteady,
        srtMode = srt_mode,
        streamid = srt_streamId,
        latency = srt_latency,
        maxbw = srt_maxbw,
        passphrase = srt_passphrase,
        pbkeylen = srt_pbkeylen,
    )

    // These run on every composition of this screen, so the system bars stay hidden and the screen
    // stays on for as long as the player is shown.
    HideSystemUi()
    KeepScreenOn()
}

@Preview(device = Devices.PIXEL_4)
@Composable
private fun DefaultPreview() {
    AppTheme {
    }
}
