/*
 * Opens the ObjectBox store and plants Timber's debug tree once Hilt injection has run in
 * super.onCreate.
 */
package com.dorsara.player

import android.app.Application
import dagger.hilt.android.HiltAndroidApp
import timber.log.Timber

@HiltAndroidApp(Application::class)
class PlayerApp : Hilt_PlayerApp() {
    override fun onCreate() {
        super.onCreate()
        ObjectBox.init(this)
        Timber.plant(Timber.DebugTree())
    }
}
