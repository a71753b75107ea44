/*
 * Job completion handler that requests focus on the stored FocusRequester whether the job finished
 * normally, failed or was cancelled.
 */
package com.dorsara.player.screen

import androidx.compose.ui.focus.FocusRequester

internal class RequestFocusOnCompletion(
    private val nameField: FocusRequester
) : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) {
        nameField.requestFocus()
    }
}
