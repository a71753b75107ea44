package com.dorsara.player.screen

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Devices
import androidx.compose.ui.tooling.preview.Preview
import com.dorsara.player.common.HideSystemUi
import com.dorsara.player.common.KeepScreenOn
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

    // Defaults for options missing from the query. Most parsers get the current value as the
    // fallback for safeInt.
    var videoUri: String = uriStr
    var bitrate: Int = 65000
    var bufferingMs: Int = 500
    var offsetMs: Int = 0
    var isSteady: Boolean = false

    // SRT parameters.
    var srt_mode: Int = 0
    var srt_latency: Int = 2000
    var srt_maxbw: Int = 0
    var srt_passphrase: String? = null
    var srt_pbkeylen: Int = 16
    var srt_streamId: String? = null

    /**
     * Known options are taken out of the query string, the remaining parameters stay in the URI.
     */
    val queryStartPos = uriStr.indexOf("?")
    // A URI without '?' goes to the player unchanged.
    if (queryStartPos >= 0) {
        val srcUri = Uri.parse(uriStr)
        val keysMap = mutableMapOf<String, String>()
        // Names are distinct and getQueryParameter returns the first value, so for a repeated key
        // only its first value is used.
        for (key in srcUri.queryParameterNames) {
            val value = srcUri.getQueryParameter(key)
            when (key) {
                "bitrate" -> if (value != null) {
                    bitrate = safeInt(value, bitrate)
                }
                "buffering" -> if (value != null) {
                    bufferingMs = safeInt(value, bufferingMs)
                }
                "offset" -> if (value != null) {
                    offsetMs = safeInt(value, 2000)
                }
                "streamid" -> if (value != null && value.isNotEmpty()) {
                    srt_streamId = value
                }
                "steady" -> if (value != null) {
                    isSteady = parseBoolean(value)
                }
                "mode" -> {
                    // A missing or unknown mode becomes 0.
                    srt_mode = when (value) {
                        "listener" -> 1
                        "rendezvous" -> 2
                        else -> 0
                    }
                }
                "latency" -> if (value != null) {
                    srt_latency = safeInt(value, srt_latency)
                }
                "pbkeylen" -> if (value != null) {
                    srt_pbkeylen = safeInt(value, srt_pbkeylen)
                }
                "maxbw" -> if (value != null) {
                    srt_maxbw = safeInt(value)
                }
                "passphrase" -> if (value != null && value.isNotEmpty()) {
                    srt_passphrase = value
                }
                else -> {
                    // Keys that are not options stay in the URI in their original order. A key
                    // with no value is written back as "key=".
                    keysMap[key] = value ?: ""
                }
            }
        }
        val origUriEncoded: String  = uriStr
        // If the URI cannot be parsed, the options are still applied, but videoUri keeps every
        // parameter.
        try {
            val origUri: URI = URI(origUriEncoded)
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
                    sb.append(keysMap[key])
                }
                queryString = sb.toString()
            }
            val fragment: String? = origUri.fragment
            val adaptedUri = URI(origUri.scheme, origUri.authority, origUri.path, queryString, fragment)
            videoUri = adaptedUri.toString()
        } catch (e: URISyntaxException) {
            // keep the original URI string
        }
    }

    LarixPlayer(
        videoSource = videoUri,
        buffering = bufferingMs,
        size = displaySize,
        bitrate = bitrate,
        offset = offsetMs,
        steady = isSteady,
        srt_mode = srt_mode,
        srt_streamId = srt_streamId,
        srt_latency = srt_latency,
        srt_maxbw = srt_maxbw,
        srt_passphrase = srt_passphrase,
        srt_pbkeylen = srt_pbkeylen,
    )

    HideSystemUi()
    KeepScreenOn()
}

@Preview(device = Devices.PIXEL_4)
@Composable
private fun DefaultPreview() {
    AppTheme {
    }
}
