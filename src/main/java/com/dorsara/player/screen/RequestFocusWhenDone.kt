package com.dorsara.player.screen

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job

// Requests focus on the name field once the job of this scope completes.
internal suspend fun CoroutineScope.requestFocusWhenDone(
    nameField: FocusRequester
) {
    // Only registers the handler, which still runs if the job finished or was cancelled.
    coroutineContext.job.invokeOnCompletion(
        RequestFocusOnCompletion(nameField)
    )
}
