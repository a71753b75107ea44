/*
 * Requests focus on the given field once this scope's job completes, whether normally, by
 * cancellation or by failure.
 */
package com.dorsara.player.screen

import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job

internal fun CoroutineScope.requestFocusOnCompletion(nameField: FocusRequester) {
    coroutineContext.job.invokeOnCompletion(
        WizardRequestFocusOnCompletion(nameField)
    )
}
