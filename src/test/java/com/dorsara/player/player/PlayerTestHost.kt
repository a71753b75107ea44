package com.dorsara.player.player

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.dorsara.player.datastore.getDataStore
import com.dorsara.player.preferences.UserPrefs
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

// What a device gives the player in the player tests: a network, a surface, a running clock.

/** The device's active network has internet access (Robolectric's has none). */
fun giveInternet() {
    val connectivity = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)!!
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
        ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NET_CAPABILITY_INTERNET) })
}

fun findSurfaceView(view: View): SurfaceView? = when (view) {
    is SurfaceView -> view
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findSurfaceView(view.getChildAt(it)) }
    else -> null
}

/** The device creates the player's surface: the holder's callbacks get [surface]. */
fun createSurface(surfaceView: SurfaceView, surface: Surface?) {
    val fake = shadowOf(surfaceView).fakeSurfaceHolder
    val holder = object : SurfaceHolder by fake {
        override fun getSurface(): Surface? = surface
    }
    fake.callbacks.toList().forEach { callback -> callback.surfaceCreated(holder) }
}

/** Runs the paused clock in 100 ms steps while the servers' bytes come in real time. */
fun runClockUntil(timeoutMs: Long = 30_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }
}

fun ComposeTestRule.spinnerShown() =
    onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isNotEmpty()

fun setPreferences(
    retryInterval: Int = UserPrefs.retryInterval.defValue,
    bypassNetworkCheck: Boolean = UserPrefs.bypassNetworkCheck.defValue,
) = runBlocking {
    ApplicationProvider.getApplicationContext<Context>().getDataStore().edit {
        it[UserPrefs.retryInterval.key] = retryInterval
        it[UserPrefs.bypassNetworkCheck.key] = bypassNetworkCheck
    }
}
