/*
 * Reports whether the device runs Android S or newer, through a nested static getter.
 */
package com.dorsara.player.common

import android.os.Build

class BuildExt {
    class VERSION {
        companion object {
            val isDynamicColorSupported get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        }
    }
}
