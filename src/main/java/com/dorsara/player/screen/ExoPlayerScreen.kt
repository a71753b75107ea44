/*
 * Plays one media stream full screen inside Compose. ExoScreen builds an ExoPlayer from the
 * MediaSource that buildMediaSource returns and shows it in a PlayerView. buildMediaSource picks
 * an HLS, DASH or progressive factory from sourceType, and adds DRM when drmType maps to a scheme
 * in drmScheme. The screen's lifecycle drives the shared player: start hides the system bars and
 * resumes playback, stop shows them and stops the player, and leaving composition releases it.
 */
package com.dorsara.player.screen

import android.net.Uri
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.DrmSessionManager
import androidx.media3.exoplayer.drm.FrameworkMediaDrm
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.google.accompanist.systemuicontroller.rememberSystemUiController
import com.dorsara.player.common.DRM_TYPE_CLEARKEY
import com.dorsara.player.common.DRM_TYPE_PLAYREADY
import com.dorsara.player.common.DRM_TYPE_WIDEVINE
import com.dorsara.player.common.HTTP_TYPE_DASH
import com.dorsara.player.common.HTTP_TYPE_HLS
import com.dorsara.player.common.HTTP_TYPE_PROGRESSIVE_MEDIA
import com.dorsara.player.theme.AppTheme
import java.util.UUID
import timber.log.Timber

// DRM type -> DRM scheme UUID
private val drmScheme: Map<Int, UUID> = mapOf(
    DRM_TYPE_WIDEVINE to C.WIDEVINE_UUID,
    DRM_TYPE_CLEARKEY to C.CLEARKEY_UUID,
    DRM_TYPE_PLAYREADY to C.PLAYREADY_UUID,
)

@Composable
fun ExoScreen(
    uri: String,
    sourceType: Int,
    drmType: Int,
    licenseUri: String,
) {
    Surface(modifier = Modifier.fillMaxSize(), color = Color.Black) {

        val context = LocalContext.current

        // Keyed only on context, so the player is built once and survives recomposition. The
        // arguments uri, sourceType, drmType and licenseUri are read only here, so later changes
        // to them do not reload the stream.
        val player = remember(context) {
            ExoPlayer.Builder(context).build().apply {
                setMediaSource(
                    buildMediaSource(
                        source = Uri.parse(uri),
                        sourceType = sourceType,
                        drmType = drmType,
                        licenseUrl = licenseUri,
                    )
                )
                // Set before prepare(), so playback begins as soon as enough is buffered, with no
                // separate play() call.
                playWhenReady = true
                prepare()
            }
        }

        val lifecycleOwner = LocalLifecycleOwner.current
        val currentLifecycleOwner by rememberUpdatedState(lifecycleOwner)
        val systemUiController = rememberSystemUiController()

        // Keyed on Unit, so the observer is registered once per entry into composition, and the
        // player is released only when ExoScreen leaves composition.
        DisposableEffect(Unit) {
            val observer = LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_START -> {
                        Timber.d("Start ExoPlayer")
                        systemUiController.isStatusBarVisible = false
                        systemUiController.isNavigationBarVisible = false
                        systemUiController.isSystemBarsVisible = false
                        // stop() on ON_STOP leaves the player idle: prepare it again before play.
                        player.prepare()
                        player.play()
                    }
                    // stop() drops loaded media but keeps the media source set on the player, so
                    // the ON_START branch can resume the same stream.
                    Lifecycle.Event.ON_STOP -> {
                        Timber.d("Stop ExoPlayer")
                        systemUiController.isStatusBarVisible = true
                        systemUiController.isNavigationBarVisible = true
                        systemUiController.isSystemBarsVisible = true
                        player.stop()
                    }
                    else -> {
                        /* do nothing */
                    }
                }
            }

            val lifecycle = currentLifecycleOwner.lifecycle
            // addObserver brings a new observer up to the lifecycle's current state, so if the
            // screen is already started, ON_START runs at once.
            lifecycle.addObserver(observer)
            // After release the player cannot be reused. Removing the observer keeps later
            // lifecycle events from calling prepare() or play() on it.
            onDispose {
                player.release()
                lifecycle.removeObserver(observer)
            }
        }

        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { _ ->
                PlayerView(context).apply {

                    player.addListener(object : Player.Listener {
                        override fun onPlaybackStateChanged(playbackState: Int) {
                            val stateString = when (playbackState) {
                                ExoPlayer.STATE_BUFFERING -> "ExoPlayer.STATE_BUFFERING"
                                ExoPlayer.STATE_READY -> "ExoPlayer.STATE_READY"
                                ExoPlayer.STATE_ENDED -> "ExoPlayer.STATE_ENDED"
                                ExoPlayer.STATE_IDLE -> "ExoPlayer.STATE_IDLE"
                                else -> "UNKNOWN_STATE"
                            }
                            Timber.d("Changed state to $stateString")
                            // Keeps the screen awake only while buffering or ready; IDLE (for
                            // example after stop()) and ENDED let the device sleep.
                            keepScreenOn = (playbackState == ExoPlayer.STATE_BUFFERING ||
                                    playbackState == ExoPlayer.STATE_READY)
                        }
                    })

                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                    setPlayer(player)
                }
            }
        )
    }
}

@Preview
@Composable
private fun DefaultPreview() {
    AppTheme {
        ExoScreen("", 2, 0, "")
    }
}

internal fun buildMediaSource(
    source: Uri,
    sourceType: Int,
    drmType: Int,
    licenseUrl: String,
) : MediaSource {
    // This one HTTP factory serves both media requests and license requests, so both send the same
    // user agent.
    val dataSourceFactory: DataSource.Factory = DefaultHttpDataSource.Factory()
        .setUserAgent("LarixPlayer/1.1.5")

    val drmSchemeUuid = drmScheme[drmType]
    // DRM is used only when both a known scheme and a license URL are present. For example,
    // DRM_TYPE_WIDEVINE with an empty licenseUrl, or a drmType missing from drmScheme, falls back
    // to DRM_UNSUPPORTED.
    val drmSessionManager = if (drmSchemeUuid != null && licenseUrl.isNotEmpty()) {
        // HttpMediaDrmCallback sends key requests to licenseUrl, and
        // FrameworkMediaDrm.DEFAULT_PROVIDER uses the platform MediaDrm for the chosen UUID.
        DefaultDrmSessionManager.Builder().setUuidAndExoMediaDrmProvider(
            drmSchemeUuid,
            FrameworkMediaDrm.DEFAULT_PROVIDER
        ).build(HttpMediaDrmCallback(licenseUrl, dataSourceFactory))
    } else {
        DrmSessionManager.DRM_UNSUPPORTED
    }

    val mediaItem = MediaItem.Builder().setUri(source).build()

    // The branches share the data source factory and DRM session manager and differ only in how
    // they parse the container. Any other sourceType throws IllegalArgumentException while the
    // player is first built in ExoScreen.
    return when (sourceType) {
        HTTP_TYPE_HLS -> HlsMediaSource.Factory(dataSourceFactory)
            .setDrmSessionManagerProvider { drmSessionManager }
            .createMediaSource(mediaItem)
        HTTP_TYPE_DASH -> DashMediaSource.Factory(dataSourceFactory)
            .setDrmSessionManagerProvider { drmSessionManager }
            .createMediaSource(mediaItem)
        HTTP_TYPE_PROGRESSIVE_MEDIA -> ProgressiveMediaSource.Factory(dataSourceFactory)
            .setDrmSessionManagerProvider { drmSessionManager }
            .createMediaSource(mediaItem)
        else -> throw IllegalArgumentException()
    }
}
