/*
 * Completion handler that requests focus for the given field, ignoring whether the job ended with
 * an exception.
 */
package com.dorsara.player.screen

import androidx.compose.ui.focus.FocusRequester

internal class WizardRequestFocusOnCompletion(
    private val nameField: FocusRequester,
) : (Throwable?) -> Unit {
    override fun invoke(throwable: Throwable?) {
        nameField.requestFocus()
    }
}
