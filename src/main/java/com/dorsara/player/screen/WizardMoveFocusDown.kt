/*
 * Keyboard action callback that moves focus to the next focusable element below, ignoring the
 * action scope it receives.
 */
package com.dorsara.player.screen

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager

internal class WizardMoveFocusDown(
    private val focusManager: FocusManager,
) : (KeyboardActionScope) -> Unit {
    override fun invoke(scope: KeyboardActionScope) {
        focusManager.moveFocus(FocusDirection.Down)
    }
}
