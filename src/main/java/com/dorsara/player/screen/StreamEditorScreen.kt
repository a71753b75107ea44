/*
 * Provides Compose building blocks for the stream editor screen. NumberTextField and UriTextField
 * are single-line outlined fields whose Next key action moves focus downward through a shared
 * FocusManager. closeSelf hides the keyboard and then leaves the screen. WizardScreen reads the
 * device UI mode and hands the same view model and back callback to either the TV layout or the
 * standard one.
 */
package com.dorsara.player.screen

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.dorsara.player.model.StreamEditorViewModel
import com.dorsara.player.theme.AppTheme

@Preview(showBackground = true)
@Composable
private fun DefaultPreview() {
    AppTheme {
    }
}

@Composable
fun NumberTextField(
    label: String,
    value: Int,
    onValueChange: (String) -> Unit,
    imeAction: ImeAction = ImeAction.Next,
    focusManager: FocusManager? = null,
    padding: Dp = 0.dp,
) {
    // A value of 0 is shown as an empty field, so zero and unset look the same (0 gives "", 42
    // gives "42"). Raw text goes to onValueChange unparsed, so the caller must handle non-digits
    // and blank input. With a null focusManager, Next does nothing.
    OutlinedTextField(
        value = if (value != 0) "$value" else "",
        onValueChange = { v -> onValueChange(v) },
        modifier = Modifier
            .padding(padding),
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Number,
            imeAction = imeAction
        ),
        keyboardActions = KeyboardActions(
            onNext = { focusManager?.moveFocus(FocusDirection.Down) }
        ),
        maxLines = 1
    )
}

@Composable
fun UriTextField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    imeAction: ImeAction = ImeAction.Next,
    focusManager: FocusManager? = null,
    isError: Boolean = false,
    hint: String = "",
    padding: Dp = 0.dp,
    runOnTv : Boolean = false,
) {
    // On TV the field keeps only its padding and skips fillMaxWidth. The hint appears as
    // supporting text only when it is non-empty.
    OutlinedTextField(
        value = value,
        onValueChange = { v -> onValueChange(v) },
        modifier = if (runOnTv) {
            Modifier
                .padding(padding)
        } else {
            Modifier
                .padding(padding)
                .fillMaxWidth()
        },
        isError = isError,
        label = { Text(label) },
        supportingText = { if (hint.isNotEmpty()) Text(hint) },
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Uri,
            imeAction = imeAction
        ),
        keyboardActions = KeyboardActions(
            onNext = { focusManager?.moveFocus(FocusDirection.Down) }
        ),
        maxLines = 1
    )
}

/**
 * Hides the keyboard before leaving the editor.
 */
fun closeSelf(keyboardController: SoftwareKeyboardController?, popBackStack: () -> Unit) {
    keyboardController?.hide()
    // The back-stack pop still runs when the keyboard controller is null.
    popBackStack()
}

@Composable
fun WizardScreen(
    model: StreamEditorViewModel = hiltViewModel(),
    popBackStack: () -> Unit = {}
) {
    val context = LocalContext.current
    // The nullable cast and the null check below mean that, without a UiModeManager, the screen
    // falls back to the non-TV Wizard.
    val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager?
    // TV devices get a dedicated wizard layout
    if (uiModeManager != null && uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) {
        WizardTV(model, popBackStack)
    } else {
        Wizard(model, popBackStack)
    }
}
