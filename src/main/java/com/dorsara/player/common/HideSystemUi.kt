/*
 * Hides the status and navigation bars while the hosting lifecycle is started and shows them again
 * when it stops. A LifecycleEventObserver, registered inside a DisposableEffect, drives the system
 * UI controller. Bars hidden on start can be revealed transiently by swiping.
 */
package com.dorsara.player.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.core.view.WindowInsetsControllerCompat.BEHAVIOR_DEFAULT
import androidx.core.view.WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import com.google.accompanist.systemuicontroller.rememberSystemUiController

import timber.log.Timber

@Composable
fun HideSystemUi() {
    val lifecycleOwner = LocalLifecycleOwner.current
    // The updated owner is also the effect key, so a new lifecycle owner disposes the old observer
    // and registers a fresh one.
    val currentLifecycleOwner by rememberUpdatedState(lifecycleOwner)

    val systemUiController = rememberSystemUiController()

    DisposableEffect(currentLifecycleOwner) {
        val lifecycleBus = currentLifecycleOwner.lifecycle

        val observer = LifecycleEventObserver { _, event ->
            Timber.d("SystemUi -> $event")
            // Only start and stop change the bars; every other event is just logged.
            when (event) {
                Lifecycle.Event.ON_START -> {
                    // hide system bars, show them transiently on swipe
                    systemUiController.systemBarsBehavior = BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

                    systemUiController.isStatusBarVisible = false
                    systemUiController.isNavigationBarVisible = false
                    systemUiController.isSystemBarsVisible = false
                }
                Lifecycle.Event.ON_STOP -> {
                    // Configure the behavior of the system bars
                    systemUiController.systemBarsBehavior = BEHAVIOR_DEFAULT

                    systemUiController.isStatusBarVisible = true
                    systemUiController.isNavigationBarVisible = true
                    systemUiController.isSystemBarsVisible = true
                }
                else -> {
                    // skip
                }
            }
        }

        // Add the observer to the lifecycle
        lifecycleBus.addObserver(observer)

        // Removing the observer on dispose stops later start/stop events from toggling the bars
        // after this composable leaves composition.
        onDispose { lifecycleBus.removeObserver(observer) }
    }
}
