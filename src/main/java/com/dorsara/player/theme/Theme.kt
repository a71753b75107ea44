/*
 * Wraps content in a Material 3 theme and tints the host activity's status bar to match. The color
 * scheme comes from one of three cases. Dynamic colors from the system are used when requested and
 * supported. Otherwise the default dark or light scheme is chosen by darkTheme.
 */
package com.dorsara.player.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import com.dorsara.player.common.BuildExt

@Composable
fun AppTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = true,
    content: @Composable () -> Unit
) {
    val colorScheme = when {
        // This case is tested first, so when it applies darkTheme only chooses between the dynamic
        // dark and light variants.
        dynamicColor && BuildExt.VERSION.isDynamicColorSupported -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }

        darkTheme -> {
            darkColorScheme()
        }

        else -> {
            lightColorScheme()
        }
    }
    val view = LocalView.current
    // In layout preview tools the view's context is not an Activity, so the cast below is only
    // attempted outside edit mode.
    if (!view.isInEditMode) {
        // SideEffect runs after each successful composition, so the status bar color follows any
        // change to darkTheme or the scheme.
        SideEffect {
            val window = (view.context as Activity).window
            window?.let {
                // A dark theme gives a black status bar, and a light theme gives the scheme's
                // primary color.
                it.statusBarColor =
                    if (darkTheme) Color.Black.toArgb() else colorScheme.primary.toArgb()
            }
        }
    }

    MaterialTheme(
        colorScheme = colorScheme,
        content = content
    )
}
