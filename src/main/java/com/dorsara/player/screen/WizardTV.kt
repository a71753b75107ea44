/*
 * Renders the TV form for adding or editing a stream, driven entirely by the state that
 * StreamEditorViewModel publishes. State flows in through collectAsStateWithLifecycle, and every
 * field edit flows back out as a view-model callback, so the view model owns all form values and
 * this composable only mirrors them. The command result in that state decides when the form is
 * initialised (progress reaching 100) and when the screen closes (Failed or Done). The top bar
 * offers save, and delete for existing streams. The FlowRow below shows the common fields, then
 * extra fields chosen by the stream protocol (SLDP, RTMP, SRT or HTTP).
 */
package com.dorsara.player.screen

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.dorsara.player.R
import com.dorsara.player.common.DRM_TYPE_NONE
import com.dorsara.player.common.DropdownSelector
import com.dorsara.player.common.StreamProtocol
import com.dorsara.player.entity.Stream
import com.dorsara.player.model.StreamEditorContract.Command
import com.dorsara.player.model.StreamEditorContract.CommandResult
import com.dorsara.player.model.StreamEditorViewModel

/**
 * Spacing shared by every field and row in the form, so all entries keep the same gap whichever
 * protocol section is showing.
 */
private val PADDING = 8.dp

/**
 * The opt-ins cover the experimental Material 3, layout and Compose UI APIs used below, such as
 * TopAppBar, AlertDialog and FlowRow.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class, ExperimentalComposeUiApi::class)
@Composable
fun WizardTV(viewModel: StreamEditorViewModel, popBackStack: () -> Unit) {
    // The controller is nullable, so closeSelf only hides the keyboard when one is provided and
    // still navigates back otherwise.
    val keyboardController: SoftwareKeyboardController? = LocalSoftwareKeyboardController.current
    // Hides the keyboard before leaving the screen
    fun closeSelf() {
        // The keyboard is hidden while this screen is still shown, before navigation removes it,
        // so a keyboard opened by one of its text fields is not left open.
        keyboardController?.hide()
        popBackStack()
    }
    // The initial value from createInitialState gives the first frame a complete state before the
    // flow emits, and collection follows the lifecycle so updates stop while the screen is not
    // started.
    val state = viewModel.state.collectAsStateWithLifecycle(viewModel.createInitialState())
    // Only InProgress, Failed and Done trigger effects here; any other result leaves the form as
    // it is.
    when (state.value.result) {
        is CommandResult.InProgress -> {
            // The cast is needed because state.value is read through a State getter, which Kotlin
            // cannot smart-cast after the is check.
            val progress = (state.value.result as CommandResult.InProgress).progress
            // InitForm is sent only at exactly 100; a result of InProgress with progress 40 just
            // recomposes with no effect, and the effect starts once an update carries 100.
            if (progress == 100) {
                // The constant key means the effect runs once while this branch stays in
                // composition, so repeated recompositions at 100 do not resend InitForm; if the
                // branch leaves and later returns, it runs again.
                LaunchedEffect("onInitialized") {
                    viewModel.accept(Command.InitForm)
                }
            }
        }

        is CommandResult.Failed -> {
            // A failed command closes the screen straight away; this composable shows no error of
            // its own.
            LaunchedEffect("onFailed") {
                closeSelf()
            }
        }

        is CommandResult.Done -> {
            // A Done result also closes the screen, through the same keyboard-hiding path as
            // Failed.
            LaunchedEffect("onDone") {
                closeSelf()
            }
        }

        else -> Unit
    }
    // The dialog is shown and hidden from a state flag rather than local state, so the view model
    // decides when a discard needs confirming.
    AnimatedVisibility(visible = state.value.showDiscardChangesDialog) {
        // Confirming discards by closing the screen without saving; the dismiss request and the
        // keep-editing button each get a handler built from the view model.
        AlertDialog(
            onDismissRequest = DismissAction(viewModel),
            confirmButton = {
                TextButton(
                    onClick = {
                        closeSelf()
                    }
                ) {
                    Text(text = stringResource(R.string.discard_changes))
                }
            },
            dismissButton = {
                TextButton(
                    onClick = DismissButtonAction(viewModel)
                ) {
                    Text(text = stringResource(R.string.keep_editing))
                }
            },
            title = { Text(text = stringResource(R.string.discard_changes_dialog_title_tv)) },
            text = { Text(text = stringResource(R.string.discard_changes_dialog_text)) },
        )
    }
    // The Scaffold places the title bar above the scrollable form and passes its insets to the
    // content as paddingValues.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(text = stringResource(R.string.stream_add_label)) },
                navigationIcon = { ExitButton(viewModel) },
                actions = {
                    if (state.value.streamId != Stream.NEW_STREAM_ID) {
                        // This button is shown only when the stream id is not
                        // Stream.NEW_STREAM_ID, so a stream still being created has no delete
                        // action; any Done or Failed result that follows closes the screen through
                        // the when block above.
                        IconButton(onClick = {
                            viewModel.accept(Command.DeleteStream)
                        }) {
                            Icon(
                                imageVector = Icons.Default.Delete,
                                contentDescription = "Delete"
                            )
                        }
                    }
                    IconButton(onClick = SaveAction(viewModel)) {
                        // Saving goes through a handler built from the view model; this composable
                        // does not validate fields itself and shows the error flags that come back
                        // in state.
                        Icon(imageVector = Icons.Default.Check, contentDescription = "Save")
                    }
                }
            )
        },
        content = { paddingValues ->
            FlowRow(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(paddingValues)
                    .fillMaxSize(),
                maxItemsInEachRow = Int.MAX_VALUE,
                horizontalArrangement = Arrangement.Start,
                verticalArrangement = Arrangement.Top,
            ) {
                // One focus manager is shared by all fields so that an IME Next action on any of
                // them moves focus to the next field in layout order.
                val focusManager: FocusManager = LocalFocusManager.current
                // Destructuring createRefs yields a single requester, which is attached to the
                // name field only.
                val (focusRequester) = FocusRequester.createRefs()
                // Keyed on Unit, this effect runs once when the form first enters composition and
                // passes the name field's requester to requestFocusWhenDone.
                LaunchedEffect(Unit) {
                    requestFocusWhenDone(focusRequester)
                }
                // The name field comes first and holds the initial focus; its Next action moves to
                // the URI field.
                OutlinedTextField(
                    value = state.value.name,
                    onValueChange = { viewModel.onNameChange(it) },
                    modifier = Modifier
                        .padding(PADDING)
                        .focusRequester(focusRequester),
                    label = { Text(text = "Stream Name") },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(onNext = { focusManager.moveFocus(FocusDirection.Next) }),
                    maxLines = 1,
                )
                // With UNKNOWN protocol no protocol fields follow, so the URI keyboard shows Done;
                // any known protocol adds fields below, so it shows Next instead.
                UriTextField(
                    label = stringResource(id = R.string.stream_uri),
                    value = state.value.uri,
                    onValueChange = { viewModel.onUriChange(it) },
                    imeAction = if (state.value.streamProtocol == StreamProtocol.UNKNOWN) {
                        ImeAction.Done
                    } else {
                        ImeAction.Next
                    },
                    focusManager = focusManager,
                    isError = state.value.isUriError,
                    hint = state.value.uriErrMsg,
                    padding = PADDING,
                    runOnTv = true,
                )
                // SLDP, RTMP and SRT share the playback type and buffering fields; HTTP and
                // UNKNOWN do not show them.
                if (state.value.streamProtocol == StreamProtocol.SLDP
                    || state.value.streamProtocol == StreamProtocol.RTMP
                    || state.value.streamProtocol == StreamProtocol.SRT
                ) {
                    // The selection is stored as a position in this list, so the order of the
                    // three entries must stay in step with the values state.mode holds.
                    DropdownSelector(
                        label = stringResource(R.string.playback_type),
                        entries = listOf(
                            stringResource(R.string.playback_type_audio_video),
                            stringResource(R.string.playback_type_video_only),
                            stringResource(R.string.playback_type_audio_only),
                        ),
                        entryIndex = state.value.mode,
                        onSelected = { viewModel.onModeChange(it) },
                        padding = PADDING
                    )
                    // For RTMP, buffering is the last field, so its keyboard shows Done; SLDP and
                    // SRT have more fields after it and show Next.
                    NumberTextField(
                        value = state.value.buffering,
                        onValueChange = { viewModel.onBufferingChange(it) },
                        label = stringResource(id = R.string.stream_buffering),
                        imeAction = if (state.value.streamProtocol == StreamProtocol.RTMP) {
                            ImeAction.Done
                        } else {
                            ImeAction.Next
                        },
                        focusManager = focusManager,
                        padding = PADDING,
                    )
                }
                // The offset, steady switch and bitrate fields appear only for SLDP.
                if (state.value.streamProtocol == StreamProtocol.SLDP) {
                    NumberTextField(
                        value = state.value.offset,
                        onValueChange = { viewModel.onOffsetChange(it) },
                        label = stringResource(id = R.string.sldp_offset),
                        focusManager = focusManager,
                        padding = PADDING,
                    )
                    // The description is resolved here because stringResource is composable and
                    // cannot be called inside the semantics block.
                    val steadyContentDescription =
                        stringResource(id = R.string.content_description_steady)
                    Row(
                        modifier = Modifier.padding(PADDING),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(text = stringResource(id = R.string.steady))
                        // The switch has no label of its own, so the semantics description gives
                        // it one for accessibility services.
                        Switch(
                            checked = state.value.steadyEnabled,
                            onCheckedChange = { viewModel.onSteadyEnabledChange(it) },
                            modifier = Modifier
                                .padding(start = 16.dp)
                                .semantics {
                                    contentDescription = steadyContentDescription
                                },
                        )
                    }
                    // The warning appears only when steady is switched on and state marks it
                    // unsupported; either flag alone shows nothing.
                    if (state.value.steadyEnabled && state.value.steadyUnsupported) {
                        Row(
                            modifier = Modifier.padding(PADDING),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(
                                imageVector = Icons.Filled.Warning,
                                contentDescription = stringResource(R.string.content_description_steady_unsupported),
                            )
                            Text(
                                text = stringResource(R.string.steady_unsupported),
                                modifier = Modifier.padding(start = 16.dp),
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                    // Bitrate ends the SLDP section, so it uses Done and is given no focus manager
                    // to move on.
                    NumberTextField(
                        value = state.value.bitrate,
                        onValueChange = OnBitrateChange(viewModel),
                        label = stringResource(id = R.string.bitrate),
                        imeAction = ImeAction.Done,
                        padding = PADDING
                    )
                }
                if (state.value.streamProtocol == StreamProtocol.SRT) {
                    // Passphrase visibility is kept locally, not in the view model, and because
                    // remember sits inside this if, it is forgotten and starts hidden again
                    // whenever the SRT section leaves composition.
                    val passwordVisibilityState = remember { mutableStateOf(false) }
                    // The delegate is read for display, while the State object itself is passed to
                    // the toggle so that it can flip the value.
                    val passwordVisibility by passwordVisibilityState
                    // The SRT type is stored as an index into this list: caller is 0, listener 1,
                    // rendezvous 2.
                    DropdownSelector(
                        label = stringResource(R.string.srt_type),
                        entries = listOf(
                            stringResource(R.string.caller),
                            stringResource(R.string.listener),
                            stringResource(R.string.rendezvous),
                        ),
                        entryIndex = state.value.srtMode,
                        onSelected = OnSrtModeChange(viewModel),
                        padding = PADDING,
                    )
                    // The passphrase is masked with PasswordVisualTransformation unless the
                    // visibility toggle is on. Its error flag both marks the field and shows the
                    // supporting text.
                    OutlinedTextField(
                        value = state.value.passphrase,
                        onValueChange = OnPassphraseChange(viewModel),
                        modifier = Modifier.padding(PADDING),
                        label = { Text(text = "Passphrase") },
                        isError = state.value.isPassphraseError,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Password,
                            imeAction = ImeAction.Next,
                        ),
                        keyboardActions = KeyboardActions(onNext = { focusManager.moveFocus(FocusDirection.Next) }),
                        visualTransformation = if (passwordVisibility) {
                            VisualTransformation.None
                        } else {
                            PasswordVisualTransformation()
                        },
                        trailingIcon = {
                            val image = if (passwordVisibility)
                                Icons.Default.VisibilityOff
                            else Icons.Default.Visibility

                            val description =
                                stringResource(
                                    if (passwordVisibility) {
                                        // The icon and its description name the action the button
                                        // performs: hide when the passphrase is visible, show when
                                        // it is masked.
                                        R.string.content_description_password_hide
                                    } else {
                                        R.string.content_description_password_show
                                    }
                                )

                            IconButton(onClick = TogglePassphraseVisibility(passwordVisibilityState)) {
                                PassphraseVisibilityIcon(image, description)
                            }
                        },
                        supportingText = {
                            if (state.value.isPassphraseError) {
                                Text(text = stringResource(R.string.passphrase_error))
                            }
                        },
                        maxLines = 1,
                    )
                    // The entries are fixed strings, but state keeps only the index, so choosing
                    // "24" corresponds to pbkeylenIndex 1.
                    DropdownSelector(
                        label = stringResource(R.string.pbkeylen),
                        entries = listOf("16", "24", "32"),
                        entryIndex = state.value.pbkeylenIndex,
                        onSelected = { viewModel.onPbkeylenChange(it) },
                        padding = PADDING,
                    )
                    // Latency and maxbw are both number fields with Next handling through the
                    // shared focus manager.
                    NumberTextField(
                        value = state.value.latency,
                        onValueChange = { viewModel.onLatencyChange(it) },
                        label = stringResource(id = R.string.latency),
                        focusManager = focusManager,
                        padding = PADDING,
                    )
                    NumberTextField(
                        value = state.value.maxbw,
                        onValueChange = { viewModel.onMaxbwChange(it) },
                        label = stringResource(id = R.string.maxbw),
                        focusManager = focusManager,
                        padding = PADDING,
                    )
                    // Stream ID is the last SRT field, so its keyboard shows Done; the error text
                    // appears only while isStreamidError is set.
                    OutlinedTextField(
                        value = state.value.streamid,
                        onValueChange = { viewModel.onStreamidChange(it) },
                        modifier = Modifier.padding(PADDING),
                        label = { Text(text = "Stream ID") },
                        isError = state.value.isStreamidError,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        supportingText = {
                            if (state.value.isStreamidError) {
                                Text(text = stringResource(R.string.streamid_error))
                            }
                        },
                        maxLines = 1,
                    )
                }
                // HTTP streams get a container type choice and DRM settings instead of the
                // buffering fields.
                if (state.value.streamProtocol == StreamProtocol.HTTP) {
                    DropdownSelector(
                        label = stringResource(R.string.http_type),
                        entries = listOf(
                            stringResource(R.string.http_auto),
                            stringResource(R.string.http_hls),
                            stringResource(R.string.http_dash),
                            stringResource(R.string.http_progressive_media),
                        ),
                        entryIndex = state.value.httpType,
                        onSelected = { viewModel.onHttpTypeChange(it) },
                        padding = PADDING
                    )
                    // The DRM type is kept as an index into this list, compared below against
                    // DRM_TYPE_NONE.
                    DropdownSelector(
                        label = stringResource(R.string.drm_type),
                        entries = listOf(
                            stringResource(R.string.drm_none),
                            stringResource(R.string.drm_widewine),
                            stringResource(R.string.drm_clearkey),
                            stringResource(R.string.drm_playready),
                        ),
                        entryIndex = state.value.drmType,
                        onSelected = { viewModel.onDrmTypeChange(it) },
                        padding = PADDING
                    )
                    // The license URL field appears only when a DRM type other than DRM_TYPE_NONE
                    // is chosen, and it ends the HTTP section with Done.
                    if (state.value.drmType != DRM_TYPE_NONE) {
                        UriTextField(
                            label = stringResource(id = R.string.drm_license_url),
                            value = state.value.drmLicenseUri,
                            onValueChange = { viewModel.onDrmLicenseUriChange(it) },
                            imeAction = ImeAction.Done,
                            isError = state.value.isDrmLicenseUriError,
                            padding = PADDING,
                            runOnTv = true,
                        )
                    }
                }
            }
        }
    )
}
