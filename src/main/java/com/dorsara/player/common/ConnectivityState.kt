/*
 * Reports whether any network offers internet access in three forms: a one-time check, a Flow kept
 * current by a ConnectivityManager callback, and Compose state fed by that Flow. The Flow and the
 * state both start from the one-time check. The callback stays registered only while the Flow is
 * collected.
 */
package com.dorsara.player.common

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Available when some network of the device offers internet access.
 */
fun Context.getCurrentConnectivityState(): ConnectionState {
    val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // A network whose capabilities can't be read counts as offline.
    val connected = connectivityManager.allNetworks.any { network ->
        connectivityManager.getNetworkCapabilities(network)
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false
    }
    return if (connected) ConnectionState.Available else ConnectionState.Unavailable
}

/**
 * The connectivity state, sent again whenever a network with internet access comes or goes.
 */
fun Context.observeConnectivityAsFlow(): Flow<ConnectionState> = callbackFlow {
    val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // The request matches only internet networks, so any arrival means Available.
            trySend(ConnectionState.Available)
        }

        override fun onLost(network: Network) {
            // Another network may still offer internet, so a loss triggers a full recheck rather
            // than sending Unavailable.
            trySend(getCurrentConnectivityState())
        }
    }
    val request = NetworkRequest.Builder()
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .build()
    connectivityManager.registerNetworkCallback(request, callback)
    // Sent after registering, so a change between this check and registration still arrives
    // through the callback.
    trySend(getCurrentConnectivityState())
    awaitClose {
        connectivityManager.unregisterNetworkCallback(callback)
    }
}

/**
 * The current connectivity state as composable state, updated while in composition.
 */
@Composable
fun connectivityState(): State<ConnectionState> {
    val context = LocalContext.current
    return produceState(initialValue = context.getCurrentConnectivityState()) {
        // Leaving composition cancels the producer, which closes the flow and unregisters its
        // callback.
        context.observeConnectivityAsFlow().collect { value = it }
    }
}
