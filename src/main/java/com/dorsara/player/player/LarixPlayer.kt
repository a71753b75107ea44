/*
 * Turns a stream URI and tuning options into the player, SLDP and SRT configuration objects, then
 * passes all three to the SldpPlayer composable together with callbacks. Those callbacks use the
 * composition's Context to report events as long toasts. A disconnect shows a message chosen by
 * failure status, ICY metadata shows a stream title when one can be cut out, and RTMP metadata
 * shows its JSON text. The configs are rebuilt on every recomposition, so parameter changes reach
 * SldpPlayer on the next call.
 */
package com.dorsara.player.player

import android.content.Context
import android.media.AudioAttributes
import android.os.Build
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.dorsara.libsldp.PlayerConfig
import com.dorsara.libsldp.SldpConfig
import com.dorsara.libsldp.SldpPlayer
import com.dorsara.libsldp.SldpPlayer.ConnectionState
import com.dorsara.libsldp.SldpPlayer.Status
import com.dorsara.libsldp.SrtConfig
import com.dorsara.player.R
import com.dorsara.player.common.BITRATE_DEF
import com.dorsara.player.common.LATENCY_DEF
import com.dorsara.player.common.PBKEYLEN_DEF
import com.dorsara.player.common.UriResult
import inet.ipaddr.HostName
import java.io.UnsupportedEncodingException
import java.net.URI
import java.net.URISyntaxException
import java.nio.charset.StandardCharsets
import org.json.JSONObject

@Composable
fun LarixPlayer(
    uri: String,
    mode: SldpPlayer.Mode = SldpPlayer.Mode.AUDIO_VIDEO,
    bufferingMs: Int = 1000,
    thresholdMs: Int = 1000,
    disableMediaSyncApi: Boolean = false,
    bypassNetworkCheck: Boolean = false,
    retryInterval: Int = 3,
    initialResolution: SldpPlayer.Size? = null,
    resolutionLimit: SldpPlayer.Size? = null,
    preferredBitrate: Int = BITRATE_DEF,
    offsetMs: Int = 0,
    steady: Boolean = false,
    onSteadyState: (Boolean) -> Unit = {},
    srtMode: Int = SrtConfig.CALLER,
    passphrase: String? = null,
    pbkeylen: Int = PBKEYLEN_DEF,
    latency: Int = LATENCY_DEF,
    maxbw: Int = 0,
    streamid: String? = null
) {
    // The context is captured here because the toast callbacks below run outside composition,
    // where LocalContext cannot be read.
    val context = LocalContext.current
    val uriResult = UriResult.fromUri(uri)
    val playerConfig = PlayerConfig().apply {
        this.mode = mode
        this.bufferingMs = bufferingMs
        this.thresholdMs = thresholdMs
        this.disableMediaSyncApi = disableMediaSyncApi
        this.usage = AudioAttributes.USAGE_MEDIA
        this.contentType = AudioAttributes.CONTENT_TYPE_MOVIE
        // API 29 and later accept a capture policy; allowing capture by all lets other apps record
        // this playback audio.
        if (Build.VERSION.SDK_INT > 28) {
            capturePolicy = AudioAttributes.ALLOW_CAPTURE_BY_ALL
        }
    }
    val sldpConfig = SldpConfig().apply {
        this.uri = uri
        this.initialResolution = initialResolution
        this.resolutionLimit = resolutionLimit
        this.preferredBitrate = preferredBitrate
        this.offsetMs = offsetMs
        this.steady = steady
    }
    val srtConfig: SrtConfig = SrtConfig().apply {
        // set either hostname or IP
        try {
            // Host and port are read with java.net.URI; when the URI has no port, getPort returns
            // -1 and that value is stored as is.
            val uriDecoded = URI(uri)
            val hostName = HostName(uriDecoded.host)
            val ipAddr = hostName.asAddress()
            // An IPv6 literal is stored in fully expanded form, so "[::1]" becomes eight
            // four-digit groups ending in 0001; names and IPv4 hosts keep the URI's host text.
            if (ipAddr != null && ipAddr.isIPv6) {
                this.host = ipAddr.toFullString()
            } else {
                this.host = uriDecoded.host
            }
            this.port = uriDecoded.port
        } catch (_: URISyntaxException) {
            // consume and ignore the exception for SRT only
        }
        this.connectMode = srtMode
        this.passphrase = passphrase
        this.pbkeylen = pbkeylen
        this.latency = latency
        this.maxbw = maxbw
        this.streamid = streamid
    }

    SldpPlayer(
        protocol = uriResult.protocol,
        uri = uriResult.uri,
        playerConfig = playerConfig,
        sldpConfig = sldpConfig,
        srtConfig = srtConfig,
        onSteadyState = onSteadyState,
        onIcyMeta = { icyMeta -> onIcyMeta(context, icyMeta) },
        onRtmpMeta = { rtmpMeta -> onRtmpMeta(context, rtmpMeta) },
        onConnectionState = { state, status, info ->
            onConnectionState(context, state, status, info)
        },
        bypassNetworkCheck = bypassNetworkCheck,
        retryInterval = retryInterval
    )
}

fun onConnectionState(
    context: Context,
    state: ConnectionState,
    status: Status,
    info: JSONObject
) {
    // Only a disconnect produces a toast; every other state is ignored.
    if (state == ConnectionState.DISCONNECTED) {
        // display toast
        val message = when (status) {
            Status.HANDSHAKE_FAIL -> {
                // A JSONObject with no keys counts as no detail, so the plain message is shown;
                // otherwise the JSON text is put into the message.
                if (info.length() == 0) {
                    context.getString(R.string.connection_status_handshake_fail)
                } else {
                    context.getString(R.string.connection_status_fail, info.toString())
                }
            }
            Status.AUTH_FAIL -> {
                if (info.length() == 0) {
                    context.getString(R.string.connection_status_auth_fail)
                } else {
                    context.getString(R.string.connection_status_auth_fail_info, info.toString())
                }
            }
            // A connection failure always uses the fixed message, even when info has keys.
            Status.CONN_FAIL -> {
                context.getString(R.string.connection_status_conn_fail)
            }
            else -> {
                if (info.length() == 0) {
                    context.getString(R.string.connection_status_unknown_fail)
                } else {
                    context.getString(R.string.connection_status_fail, info.toString())
                }
            }
        }
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }
}

fun onIcyMeta(context: Context, icyMeta: ByteArray) {
    try {
        val meta: String = String(icyMeta, StandardCharsets.UTF_8).trim()
        if (meta.startsWith("StreamTitle=")) {
            try {
                // For "StreamTitle='Song';" the first quote is at index 12 and the last at 17,
                // giving "Song". With no quotes the range becomes 0 to -1, and with one quote the
                // start passes the end; both throw, so the whole line is shown.
                val title = meta.substring(meta.indexOf('\'') + 1, meta.lastIndexOf('\''))
                Toast.makeText(context, title, Toast.LENGTH_LONG).show()
            } catch (_: IndexOutOfBoundsException) {
                Toast.makeText(context, meta, Toast.LENGTH_LONG).show()
            }
        } else {
            Toast.makeText(context, meta, Toast.LENGTH_LONG).show()
        }
    } catch (_: UnsupportedEncodingException) {
        return
    }
}

fun onRtmpMeta(context: Context, rtmpMeta: JSONObject) {
    // RTMP metadata is not parsed; its JSON text is shown as is.
    val meta: String = rtmpMeta.toString()
    Toast.makeText(context, meta, Toast.LENGTH_LONG).show()
}
