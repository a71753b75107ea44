/*
 * Flips the bottom sheet flag, then asks Android for any app that can view the selected stream's
 * URI through an ACTION_VIEW intent.
 */
package com.dorsara.player.screen

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.dorsara.player.entity.Stream

internal class OpenStreamInBrowserAction(
    private val context: Context,
    private val openBottomSheetState: MutableState<Boolean>,
    private val selectedState: MutableState<Stream>,
) : () -> Unit {
    override fun invoke() {
        openBottomSheetState.value = !openBottomSheetState.value

        // With no such app the exception is dropped, and the sheet flag stays flipped.
        try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW).apply { data = Uri.parse(selectedState.value.uri) }
            )
        } catch (e: ActivityNotFoundException) {
            // No installed app can open the stream URI
        }
    }
}
