/*
 * Finds the display's pixel size. It first tries a "WxH" system property read through reflection,
 * then falls back to the physical resolution of the display's current mode. The public wrapper
 * converts the resulting Point into an SldpPlayer.Size. If no display is found, whatever the
 * property step left in the Point is returned.
 */
package com.dorsara.player.common

import android.content.Context
import android.graphics.Point
import android.os.Build
import android.view.WindowManager

import com.dorsara.libsldp.SldpPlayer

import timber.log.Timber

// vendors may override by setting system property
private fun _getDisplaySize(context: Context): Point {
    val size = Point()

    val key = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
        "sys.display-size"
    } else {
        "vendor.display-size"
    }
    val sizeStr = getSystemProperty(key)
    if (!sizeStr.isNullOrEmpty()) {
        // Trims whitespace and control characters, then splits on "x". For example, "1920x1080x"
        // yields ["1920","1080",""]; dropLastWhile removes the trailing empty part, so it still
        // passes the two-part check.
        val parts = sizeStr.trim { it <= ' ' }.split("x".toRegex()).dropLastWhile { it.isEmpty() }
        if (parts.size == 2) {
            size.x = parts[0].safeInt(0)
            size.y = parts[1].safeInt(0)
            // Both values must be positive to accept the property; otherwise control falls through
            // to the display lookup.
            if (size.x > 0 && size.y > 0) {
                return size
            }
        }
    }

    val windowMgr = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val display =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            context.display
        } else {
            windowMgr.defaultDisplay
        }

    display?.let {
        val mode = it.mode
        size.x = mode.physicalWidth
        size.y = mode.physicalHeight
    }
    return size
}

fun getDisplaySize(context: Context): SldpPlayer.Size =
    _getDisplaySize(context).let {
        SldpPlayer.Size(it.x, it.y)
    }

@Suppress("PrivateApi")
private fun getSystemPropertiesClass(): Class<*>? {
    var clazz: Class<*>? = null
    try {
        clazz = Class.forName("android.os.SystemProperties")
    } catch (e: ClassNotFoundException) {
        // skip
    }
    return clazz
}

private fun getSystemProperty(property: String): String? {
    return try {
        // The !! turns a missing SystemProperties class into an exception, which the catch turns
        // into a null result.
        val cls: Class<*> = getSystemPropertiesClass()!!
        val m = cls.getMethod("get", String::class.java)
        // SystemProperties.get is static, so the receiver passed to invoke is null.
        m.invoke(null, property) as String
    } catch (e: Exception) {
        Timber.e("Failed to read system property $property")
        null
    }
}
