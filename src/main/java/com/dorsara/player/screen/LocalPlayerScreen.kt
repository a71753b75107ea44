/*
 * Plays the stream held by a LocalPlayerViewModel once the view model's state reaches Initialized,
 * and leaves the screen through popBackStack when the state becomes Error. The screen collects the
 * view model's state and latches a local isInitialized flag. Only after that does it compose
 * LarixPlayer with the stream's settings, together with the system UI hiding and screen wake lock.
 * A connectivity watcher shows a toast whenever the network is not Available. The player's
 * steady-state reports are sent back to the view model as a command.
 */
package com.dorsara.player.screen

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dorsara.player.R
import com.dorsara.player.common.ConnectionState
import com.dorsara.player.common.HideSystemUi
import com.dorsara.player.common.KeepScreenOn
import com.dorsara.player.common.connectivityState
import com.dorsara.player.common.getDisplaySize
import com.dorsara.player.model.LocalPlayerContract
import com.dorsara.player.model.LocalPlayerViewModel
import com.dorsara.player.player.LarixPlayer
import com.dorsara.player.theme.AppTheme

@Composable
fun LocalPlayerScreen(
    viewModel: LocalPlayerViewModel,
    popBackStack: () -> Unit
) {
    val context = LocalContext.current
    val displaySize = getDisplaySize(context)
    val connectionState by connectivityState()
    // Shown once each time the state changes, not on every recomposition.
    LaunchedEffect(connectionState) {
        if (connectionState != ConnectionState.Available) {
            Toast
                .makeText(context, context.getString(R.string.network_unavailable), Toast.LENGTH_LONG)
                .show()
        }
    }
    // Until the flow emits, the view model's createInitialState value is used, so the when below
    // starts in whatever case that initial state matches.
    val state = viewModel.state.collectAsStateWithLifecycle(
        initialValue = viewModel.createInitialState()
    )
    // Once set to true, nothing here resets the flag, so the player stays composed even if the
    // state later moves on from Initialized.
    var isInitialized by remember { mutableStateOf(false) }
    when (state.value) {
        is LocalPlayerContract.State.Initialized -> {
            // The constant key makes the effect run once each time this branch enters composition,
            // not on every recomposition while the state stays Initialized.
            LaunchedEffect("onInitialized") {
                isInitialized = true
            }
        }

        is LocalPlayerContract.State.Error -> {
            // Runs once when the Error state is first seen, so popBackStack is not called
            // repeatedly while the screen recomposes.
            LaunchedEffect("onFailed") {
                popBackStack()
            }
        }

        else -> {}
    }
    if (isInitialized) {
        val stream = viewModel.stream
        LarixPlayer(
            uri = stream.uri!!,
            bufferingMs = stream.buffering,
            bypassNetworkCheck = viewModel.bypassNetworkCheck,
            retryInterval = viewModel.retryInterval,
            initialResolution = displaySize,
            preferredBitrate = stream.bitrate,
            offsetMs = stream.offset,
            steady = stream.steady_enabled,
            onSteadyState = { steady -> onSteadyState(viewModel, context, steady) },
            srtMode = stream.srt_mode,
            passphrase = stream.passphrase,
            pbkeylen = stream.pbkeylen,
            latency = stream.latency,
            maxbw = stream.maxbw,
            streamid = stream.streamid
        )
        // Both effects are composed only while the player is shown, so the system bars stay
        // visible and the screen may sleep until initialization.
        HideSystemUi()
        KeepScreenOn()
    }
}

/**
 * The toast appears only when the player reports it is not steady while the stream asked for
 * steady mode. Every report, true or false, is still forwarded to the view model.
 */
private fun onSteadyState(model: LocalPlayerViewModel, context: Context, steady: Boolean) {
    if (!steady) {
        if (model.stream.steady_enabled) {
            Toast
                .makeText(context, context.getString(R.string.steady_unsupported), Toast.LENGTH_LONG)
                .show()
        }
    }
    model.accept(LocalPlayerContract.Command.SteadyState(steady))
}

/**
 * The preview renders only the theme, with no player content inside it.
 */
@Preview
@Composable
private fun DefaultPreview() {
    AppTheme {
    }
}
