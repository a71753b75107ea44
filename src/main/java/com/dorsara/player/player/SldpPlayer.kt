/*
 * Hosts a streaming player from the dorsara libsldp library on a SurfaceView inflated from a
 * layout: the player is built when the surface is created and released when the surface is
 * destroyed or the lifecycle stops. Two Ref holders carry the shared state, playerRef for the
 * current player and connectionId for the active stream id, where -1 means no stream. createStream
 * drops any earlier stream, checks connectivity, then opens a stream for the chosen protocol. No
 * network, or a disconnect other than a handshake or auth failure, schedules another createStream
 * on the main-looper handler after retryInterval seconds. releasePlayer clears that handler's
 * queue, so pending retries die with the player.
 */
package com.dorsara.player.player

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.dorsara.libsldp.PlayerConfig
import com.dorsara.libsldp.SldpConfig
import com.dorsara.libsldp.SldpPlayer
import com.dorsara.libsldp.SldpPlayer.PlaybackState
import com.dorsara.libsldp.SldpPlayer.PlayerListener
import com.dorsara.libsldp.SldpPlayer.Status
import com.dorsara.libsldp.SldpPlayer.StreamType
import com.dorsara.libsldp.SrtConfig
import com.dorsara.player.R
import com.dorsara.player.common.ConnectionState
import com.dorsara.player.common.StreamProtocol
import com.dorsara.player.common.getCurrentConnectivityState
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import timber.log.Timber

@Composable
fun SldpPlayer(
    protocol: StreamProtocol,
    uri: String,
    playerConfig: PlayerConfig,
    sldpConfig: SldpConfig,
    srtConfig: SrtConfig,
    onSteadyState:(Boolean) -> Unit = {},
    onIcyMeta:(ByteArray) -> Unit = {},
    onRtmpMeta:(JSONObject) -> Unit = {},
    onConnectionState: (SldpPlayer.ConnectionState, Status, JSONObject) -> Unit = { _, _, _ -> },
    bypassNetworkCheck: Boolean = false,
    retryInterval: Int = 3
) {
    val context = LocalContext.current
    // Retries are posted on this handler and the listener hands it to the library through
    // getHandler, so releasePlayer clearing it cancels every scheduled reconnect.
    val handler = Handler(Looper.getMainLooper())
    val playerRef = Ref.ObjectRef<SldpPlayer>()
    // -1 is the "no active stream" marker tested by the listener, releaseStream and releasePlayer.
    val connectionId = Ref.IntRef().also { it.element = -1 }

    fun createStream(
        playerRef: Ref.ObjectRef<SldpPlayer>,
        connectionId: Ref.IntRef
    ) {
        Timber.d("createStream")
        // Closing the previous stream first keeps at most one connection id tracked, even when a
        // retry calls this again over a live stream.
        releaseStream(playerRef, connectionId)
        // With no connection this returns without a stream and tries again after the retry
        // interval, as a reconnect does.
        if (!bypassNetworkCheck && context.getCurrentConnectivityState() != ConnectionState.Available) {
            Timber.d("No internet connection")
            if (retryInterval > 0) {
                // With retryInterval 3 the next attempt runs after 3000 ms; a value of 0 or less
                // disables retrying and leaves the view without a stream.
                handler.postDelayed({ createStream(playerRef, connectionId) }, retryInterval * 1000L)
            }
            return
        }
        // If no surface exists yet, playerRef is null, nothing is opened and connectionId stays
        // -1.
        playerRef.element?.let {
            Timber.d("libsldp -> createStream")
            // HTTP and RTMP open from the raw uri, while SLDP and SRT take their endpoint from
            // their own config objects; any other protocol value throws.
            connectionId.element = when (protocol) {
                StreamProtocol.HTTP -> it.createStream(playerConfig, uri)
                StreamProtocol.SLDP -> it.createStream(playerConfig, sldpConfig)
                StreamProtocol.SRT -> it.createStream(playerConfig, srtConfig)
                StreamProtocol.RTMP -> {
                    it.createStream(playerConfig, uri)
                }
                else -> throw IllegalArgumentException("Unsupported protocol")
            }
        }
        Timber.d("Created stream: id=${connectionId.element}")
    }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = Color.Black
    ) {
        // Keeps the lifecycle owner current across recompositions, though the observer below reads
        // it only once.
        val lifecycleOwner = rememberUpdatedState(LocalLifecycleOwner.current)
        val showButton = remember { mutableStateOf(false) }
        Box(
            modifier = Modifier.fillMaxSize()
        ) {
            // Starts true so the spinner shows until the listener reports PLAYING.
            val isLoading = remember { mutableStateOf(true) }
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { context ->
                    @SuppressLint("InflateParams")
                    val root = LayoutInflater.from(context).inflate(R.layout.player, null, false)
                    val aspectView = root.findViewById<AspectFrameLayout>(R.id.player_afl)
                    val surfaceView = root.findViewById<SurfaceView>(R.id.surface_view)!!
                    surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
                        // A fresh player is made on every surface creation, replacing whatever
                        // playerRef held, and its first stream is opened only after the listener
                        // is attached.
                        override fun surfaceCreated(holder: SurfaceHolder) {
                            val newPlayer = SldpPlayer()
                            playerRef.element = newPlayer
                            newPlayer.setSurface(holder.surface)
                            newPlayer.setListener(object : PlayerListener {
                                override fun getHandler(): Handler = handler

                                override fun onPlaybackStateChanged(state: PlaybackState?, status: Status?, mediaInfo: String?) {
                                    log(connectionId.element, state, status)
                                    // Playback events that arrive while no stream is active, such
                                    // as after a release, are dropped.
                                    if (connectionId.element == -1) {
                                        return
                                    }
                                    // A video size update resizes the aspect frame to the new
                                    // stream ratio.
                                    if (state == PlaybackState.UPDATING_VIDEO) {
                                        playerRef.element?.getSize()?.let {
                                            aspectView?.setAspectRatio(it.getRatio())
                                        }
                                    } else if (state == PlaybackState.PLAYING) {
                                        isLoading.value = false
                                    }
                                }

                                override fun onConnectionStateChanged(streamId: Int, state: SldpPlayer.ConnectionState?, status: Status?, result: JSONObject?) {
                                    log(streamId, state, status)
                                    // Events for any stream id other than the active one are stale
                                    // and ignored, which also stops released streams from
                                    // triggering reconnects.
                                    if (connectionId.element != streamId) {
                                        return
                                    }
                                    // The caller is notified only when the library supplies state,
                                    // status and result all non-null.
                                    if (state != null && status != null && result != null) {
                                        onConnectionState.invoke(state, status, result)
                                    }
                                    if (state == SldpPlayer.ConnectionState.STEADY_SUPPORT_CHECK) {
                                        // Any status except STEADY_UNSUPPORTED, null included, is
                                        // reported as supported.
                                        val isSupported = status != Status.STEADY_UNSUPPORTED
                                        onSteadyState.invoke(isSupported)
                                    }
                                    if (state == SldpPlayer.ConnectionState.DISCONNECTED) {
                                        // The stream is released before scheduling a retry, so
                                        // connectionId is -1 while waiting and late events for the
                                        // dead id fail the check above.
                                        releaseStream(playerRef, connectionId)
                                        // Handshake and auth failures are treated as final, so
                                        // they get no reconnect.
                                        if (status != Status.HANDSHAKE_FAIL && status != Status.AUTH_FAIL) {
                                            // reconnect
                                            if (retryInterval > 0) {
                                                val delay = retryInterval * 1000L
                                                handler.postDelayed({
                                                    createStream(
                                                        playerRef, connectionId
                                                    )
                                                }, delay)
                                            }
                                        }
                                    }
                                }

                                override fun onIcyMeta(streamId: Int, payload: ByteArray?) {
                                    payload?.let {
                                        onIcyMeta.invoke(it)
                                    }
                                }

                                override fun onRtmpMeta(streamId: Int, payload: JSONObject?) {
                                    payload?.let {
                                        onRtmpMeta.invoke(it)
                                    }
                                }
                            })
                            createStream(
                                playerRef, connectionId
                            )
                        }

                        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                        }

                        override fun surfaceDestroyed(holder: SurfaceHolder) {
                            Timber.d("surfaceDestroyed")
                            // Releasing here clears pending retries as well, so no createStream
                            // runs against a player that no longer exists.
                            releasePlayer(handler, connectionId, playerRef)
                        }
                    })
                    root
                },
                update = {
                }
            )
            // Keyed on Unit, so the observer is added once when this enters composition and
            // removed on dispose.
            DisposableEffect(key1 = Unit) {
                val observer = LifecycleEventObserver { _, event ->
                    when (event) {
                        Lifecycle.Event.ON_STOP -> {
                            Timber.d("Lifecycle.Event.ON_STOP")
                            // On stop the player and its stream are released and queued retries
                            // are cancelled.
                            releasePlayer(handler, connectionId, playerRef)
                        }
                        else -> {}
                    }
                }
                // The lifecycle is captured once so that onDispose removes the observer from the
                // same lifecycle it was added to.
                val lifecycle = lifecycleOwner.value.lifecycle
                lifecycle.addObserver(observer)
                onDispose {
                    lifecycle.removeObserver(observer)
                }
            }
            if (isLoading.value) {
                CircularProgressIndicator(Modifier.align(Alignment.Center))
            }
            if (showButton.value) {
                TextButton(
                    modifier = Modifier.align(Alignment.BottomEnd),
                    onClick = {
                        logStreams(playerRef, connectionId)
                    },
                    content = {
                        Text("Log streams")
                    }
                )
            }
        }
    }
}

/**
 * Overloaded with the PlaybackState version below; Kotlin picks one by the type of state.
 */
fun log(id: Int, state: SldpPlayer.ConnectionState?, status: Status?) {
    Timber.d("ConnectionState for $id -> $state [$status]")
}

fun log(id: Int, state: PlaybackState?, status: Status?) {
    Timber.d("PlaybackState for $id -> $state [$status]")
}

/**
 * For the active stream id, logs the bandwidth of each audio stream and the size of each video
 * stream; does nothing when no player exists.
 */
private fun logStreams(
    playerRef: Ref.ObjectRef<SldpPlayer>, connectionId: Ref.IntRef
) {
    playerRef.element?.let { player ->
        player.getStreams(connectionId.element, StreamType.AUDIO)
            .forEach {
                Timber.d("Audio -> ${it.bandwidth}")
            }
        player.getStreams(connectionId.element, StreamType.VIDEO)
            .forEach {
                Timber.d("Video -> ${it.size}")
            }
    }
}


/**
 * Order matters: queued retries are cancelled and the id is reset before release, so neither a
 * retry nor a listener callback acts on the released player.
 */
private fun releasePlayer(
    handler: Handler,
    connectionId: Ref.IntRef,
    playerRef: Ref.ObjectRef<SldpPlayer>
) {
    Timber.d("releasePlayer")
    // A null token removes every pending callback and message on this handler, not just the
    // retries.
    handler.removeCallbacksAndMessages(null)
    connectionId.element = -1
    playerRef.element?.release()
    playerRef.element = null
}

private fun releaseStream(playerRef: Ref.ObjectRef<SldpPlayer>, connectionId: Ref.IntRef) {
    val player = playerRef.element
    // A no-op when there is no player or no active stream, so calling it repeatedly is harmless.
    if (player != null && connectionId.element != -1) {
        val streamId = connectionId.element
        // The id is cleared before releaseConnection, so any callback for this stream arriving
        // afterwards fails the listener's id check and schedules no reconnect.
        connectionId.element = -1
        player.releaseConnection(streamId)
    }
}
