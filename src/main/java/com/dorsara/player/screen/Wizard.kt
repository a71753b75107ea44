/*
 * Renders the stream editor form as a Compose screen driven by StreamEditorViewModel's state flow,
 * and sends every edit back as a view-model call. The view model's result drives navigation.
 * Reaching 100 percent progress sends InitForm once, and a Failed or Done result hides the
 * keyboard and leaves the screen. The back arrow, the Done action and the discard dialog each
 * route through the Wizard*Click helpers. Which fields appear below the name and URI depends on
 * the detected streamProtocol. SLDP, RTMP and SRT share playback type and buffering, and SLDP, SRT
 * and HTTP each add their own group.
 */
package com.dorsara.player.screen

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Done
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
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
import com.dorsara.player.model.StreamEditorContract
import com.dorsara.player.model.StreamEditorViewModel
import com.dorsara.player.model.doneAllowed

/**
 * Spacing used around each field, dropdown and row so that every control sits on the same grid.
 */
private val PADDING = 8.dp

/**
 * Builds the whole editor from one collected state snapshot and redraws on each emission. Result
 * handling runs before the dialog and scaffold, but its effects are launched coroutines, so
 * navigation happens after composition, not during it. Each field's onValueChange forwards raw
 * input to the view model, which owns validation and feeds back error flags and messages such as
 * isUriError and uriErrMsg. The screen never changes viewState itself; only popBackStack and the
 * keyboard are touched here.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Wizard(
    viewModel: StreamEditorViewModel,
    popBackStack: () -> Unit
) {
    // Nullable because a software keyboard controller may be absent, so each use below goes
    // through ?.
    val keyboardController = LocalSoftwareKeyboardController.current
    // Collection follows the lifecycle, pausing when the screen is below STARTED, and
    // createInitialState supplies the first value shown before the flow emits.
    val viewState by viewModel.state.collectAsStateWithLifecycle(viewModel.createInitialState())
    // Only InProgress, Failed and Done change what happens here; any other result falls through to
    // the empty else branch.
    when (viewState.result) {
        is StreamEditorContract.CommandResult.InProgress -> {
            // viewState is a delegated property, so Kotlin cannot smart-cast it inside the
            // is-branch and the safe cast is needed to read progress. For example, progress 40
            // launches nothing, while progress 100 sends InitForm.
            if ((viewState.result as? StreamEditorContract.CommandResult.InProgress)?.progress == 100) {
                // The constant key means the effect runs once while this branch stays composed;
                // later recompositions at 100 do not resend InitForm. If the result leaves
                // InProgress and later returns at 100, the effect enters composition again and
                // InitForm is sent again.
                LaunchedEffect("onInitialized") {
                    viewModel.accept(StreamEditorContract.Command.InitForm)
                }
            }
        }

        is StreamEditorContract.CommandResult.Failed -> {
            // Failed and Done end the same way. The keyboard is hidden first so it does not linger
            // over the previous screen after the pop.
            LaunchedEffect("onFailed") {
                keyboardController?.hide()
                popBackStack()
            }
        }

        is StreamEditorContract.CommandResult.Done -> {
            LaunchedEffect("onDone") {
                keyboardController?.hide()
                popBackStack()
            }
        }

        else -> {}
    }
    // Tapping outside the dialog counts the same as Cancel. Confirm sends Dismiss before
    // popping, so the view model gets the command before the screen leaves.
    AnimatedVisibility(viewState.showDiscardChangesDialog) {
        // AnimatedVisibility adds and removes the dialog as showDiscardChangesDialog flips, so
        // hiding it is up to the view model clearing that flag.
        AlertDialog(
            onDismissRequest = WizardDismissClick(viewModel),
            confirmButton = {
                TextButton(
                    onClick = WizardDismissAndCloseClick(viewModel, keyboardController, popBackStack)
                ) {
                    Text(text = stringResource(R.string.discard))
                }
            },
            dismissButton = {
                TextButton(
                    onClick = WizardCancelClick(viewModel)
                ) {
                    Text(text = stringResource(R.string.cancel))
                }
            },
            title = { Text(text = stringResource(R.string.discard_changes)) },
            text = { Text(text = stringResource(R.string.discard_changes_are_you_sure)) }
        )
    }

    // The content lambda's parameter carries the scaffold insets, and the column applies them so
    // fields are not drawn under the top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = stringResource(R.string.wizard)
                    )
                },
                navigationIcon = {
                    val onBackClick = WizardExitClick(viewModel)
                    IconButton(onClick = onBackClick) {
                        Icon(
                            imageVector = Icons.Filled.ArrowBack,
                            contentDescription = stringResource(R.string.content_description_cancel)
                        )
                    }
                },
                actions = {
                    val onDoneClick = WizardSaveClick(viewModel)
                    IconButton(onClick = onDoneClick, enabled = viewState.doneAllowed) {
                        Icon(
                            imageVector = Icons.Filled.Done,
                            contentDescription = stringResource(R.string.content_description_done)
                        )
                    }
                }
            )
        }
    ) {
        // The scroll state is remembered, so the scroll position survives recompositions caused by
        // typing. Padding comes after verticalScroll, which makes the inset part of the scrolled
        // content.
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(it)
                .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Each field that moves focus on Next is handed this manager.
            val focusManager = LocalFocusManager.current
            // createRefs returns a bundle of requesters, and destructuring takes the first one for
            // the name field.
            val (nameFocusReq) = FocusRequester.createRefs()
            // Keyed on Unit, so the name field asks for focus once when the column first composes,
            // not on every state change.
            LaunchedEffect(Unit) {
                requestFocusOnCompletion(nameFocusReq)
            }
            // Name is always shown, and Next moves focus down to the URI field.
            OutlinedTextField(
                value = viewState.name,
                onValueChange = { viewModel.onNameChange(it) },
                modifier = Modifier
                    .padding(PADDING)
                    .fillMaxWidth()
                    .focusRequester(nameFocusReq),
                label = { Text(text = stringResource(R.string.channel)) },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                keyboardActions = KeyboardActions(onNext = MoveFocusDownAction(focusManager)),
                maxLines = 1
            )

            // When the protocol is UNKNOWN no protocol-specific fields follow the URI, so the
            // keyboard offers Done instead of Next. For example, an unrecognised URI gives Done
            // and an SRT URI gives Next.
            UriTextField(
                label = stringResource(R.string.stream_uri),
                value = viewState.uri,
                onValueChange = {
                    viewModel.onUriChange(it)
                },
                imeAction = if (viewState.streamProtocol == StreamProtocol.UNKNOWN)
                    ImeAction.Done else ImeAction.Next,
                focusManager = focusManager,
                isError = viewState.isUriError,
                hint = viewState.uriErrMsg,
                padding = PADDING
            )

            // These three protocols share playback type and buffering. The playback mode is the
            // index into the list below: 0 is audio and video, 1 is video only and 2 is audio
            // only.
            if (viewState.streamProtocol == StreamProtocol.SLDP ||
                viewState.streamProtocol == StreamProtocol.RTMP ||
                viewState.streamProtocol == StreamProtocol.SRT) {
                DropdownSelector(
                    label = stringResource(R.string.playback_type),
                    entries = listOf(
                        stringResource(R.string.playback_type_audio_video),
                        stringResource(R.string.playback_type_video_only),
                        stringResource(R.string.playback_type_audio_only)
                    ),
                    entryIndex = viewState.mode,
                    onSelected = {
                        viewModel.onModeChange(it)
                    },
                    padding = PADDING
                )

                // For RTMP, buffering is the last field, so it ends with Done. SLDP and SRT add
                // more fields after it and keep Next.
                NumberTextField(
                    label = stringResource(R.string.stream_buffering),
                    value = viewState.buffering,
                    onValueChange = {
                        viewModel.onBufferingChange(it)
                    },
                    imeAction = if (viewState.streamProtocol == StreamProtocol.RTMP)
                        ImeAction.Done else ImeAction.Next,
                    focusManager = focusManager,
                    padding = PADDING
                )
            }

            if (viewState.streamProtocol == StreamProtocol.SLDP) {
                // No imeAction is passed here, so the keyboard action comes from NumberTextField's
                // own default.
                NumberTextField(
                    label = stringResource(R.string.sldp_offset),
                    value = viewState.offset,
                    onValueChange = {
                        viewModel.onOffsetChange(it)
                    },
                    focusManager = focusManager,
                    padding = PADDING
                )

                // The label is resolved here because stringResource is composable and cannot be
                // called inside the non-composable semantics block below.
                val contentDescriptionSteady = stringResource(R.string.content_description_steady)
                Row(
                    modifier = Modifier.padding(PADDING),
                    verticalAlignment = Alignment.CenterVertically)
                {
                    Text(text = stringResource(R.string.steady))
                    // The switch gets its own content description so that screen readers announce
                    // it apart from the Text beside it.
                    Switch(
                        checked = viewState.steadyEnabled,
                        onCheckedChange = {
                            viewModel.onSteadyEnabledChange(it)
                        },
                        modifier = Modifier
                            .padding(start = 16.dp)
                            .semantics {
                                contentDescription = contentDescriptionSteady
                            },
                    )
                }

                // The warning appears only when steady is switched on and the view model reports
                // it unsupported; either flag alone shows nothing.
                if (viewState.steadyEnabled && viewState.steadyUnsupported) {
                    Row(
                        modifier = Modifier.padding(PADDING),
                        verticalAlignment = Alignment.CenterVertically)
                    {
                        Icon(
                            Icons.Filled.Warning,
                            contentDescription = stringResource(R.string.content_description_steady_unsupported)
                        )
                        Text(
                            text = stringResource(R.string.steady_unsupported),
                            modifier = Modifier.padding(start = 16.dp),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }

                // Bitrate closes the SLDP group, hence Done. No focus manager is passed, since
                // nothing follows it.
                NumberTextField(
                    label = stringResource(R.string.bitrate),
                    value = viewState.bitrate,
                    onValueChange = WizardBitrateChange(viewModel),
                    imeAction = ImeAction.Done,
                    padding = PADDING
                )
            }

            if (viewState.streamProtocol == StreamProtocol.SRT) {
                // Visibility of the passphrase is kept locally rather than in the view model.
                // Because it is remembered inside the SRT branch, leaving SRT and returning resets
                // it to hidden.
                val passwordVisible: MutableState<Boolean> = remember { mutableStateOf(false) }
                // srtMode indexes this list in order: 0 is caller, 1 is listener and 2 is
                // rendezvous.
                DropdownSelector(
                    label = stringResource(R.string.srt_type),
                    entries = listOf(
                        stringResource(R.string.caller),
                        stringResource(R.string.listener),
                        stringResource(R.string.rendezvous)
                    ),
                    entryIndex = viewState.srtMode,
                    onSelected = WizardSrtModeChange(viewModel), padding = PADDING
                )
                // Indexes 1 and 2, listener and rendezvous, show the device addresses formatted
                // from viewState.ips; caller shows nothing.
                if (viewState.srtMode == 1 || viewState.srtMode == 2) {
                    Text(
                        text = stringResource(R.string.ip_addresses, viewState.ips),
                        modifier = Modifier.padding(PADDING)
                    )
                }
                // The listener hint appears only for index 1, so rendezvous gets the addresses
                // without the hint.
                if (viewState.srtMode == 1) {
                    Text(
                        text = stringResource(R.string.wizard_hint_listener),
                        modifier = Modifier.padding(PADDING)
                    )
                }
                // The trailing icon and the visual transformation both read passwordVisible, so a
                // single toggle switches the icon, its description and the masking together.
                OutlinedTextField(
                    value = viewState.passphrase,
                    onValueChange = WizardPassphraseChange(viewModel),
                    modifier = Modifier
                        .padding(PADDING)
                        .fillMaxWidth(),
                    label = { Text(text = stringResource(R.string.passphrase)) },
                    trailingIcon = {
                        val image = if (passwordVisible.value)
                            Icons.Filled.Visibility else Icons.Filled.VisibilityOff
                        val description = if (passwordVisible.value) "Hide password"
                            else "Show password"

                        IconButton(onClick = WizardTogglePassphraseVisibility(passwordVisible)) {
                            // WizardIconContent returns a composable lambda, and the trailing ()
                            // invokes it here inside the IconButton.
                            WizardIconContent(image, description)()
                        }
                    },
                    supportingText = {
                        viewState.passphraseErrMsg?.let {
                            // Supporting text is drawn only when passphraseErrMsg is non-null, so
                            // a valid passphrase leaves the slot empty.
                            Text(text = it, style = MaterialTheme.typography.bodySmall)
                        }
                    },
                    isError = viewState.isPassphraseError,
                    visualTransformation = if (passwordVisible.value) VisualTransformation.None
                        else PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Password,
                        imeAction = ImeAction.Next
                    ),
                    keyboardActions = KeyboardActions(
                        onNext = WizardMoveFocusDown(focusManager)
                    ),
                    maxLines = 1
                )
                // The view model receives the selected index, not the label, so 0, 1 and 2 map to
                // the three entries in list order.
                DropdownSelector(
                    label = stringResource(R.string.pbkeylen),
                    entries = listOf("16", "24", "32"),
                    entryIndex = viewState.pbkeylenIndex,
                    onSelected = {
                        viewModel.onPbkeylenChange(it)
                    },
                    padding = PADDING
                )
                // Latency and maxbw both use Next through the shared focus manager, moving on
                // toward the stream id.
                NumberTextField(
                    label = stringResource(R.string.latency),
                    value = viewState.latency,
                    onValueChange = {
                        viewModel.onLatencyChange(it)
                    },
                    focusManager = focusManager,
                    padding = PADDING
                )

                NumberTextField(
                    label = stringResource(R.string.maxbw),
                    value = viewState.maxbw,
                    onValueChange = {
                        viewModel.onMaxbwChange(it)
                    },
                    focusManager = focusManager,
                    padding = PADDING
                )
                // Stream id is the last SRT field, so it shows Done. No keyboardActions are given,
                // so Done uses the text field's default handling.
                OutlinedTextField(
                    value = viewState.streamid,
                    onValueChange = {
                        viewModel.onStreamidChange(it)
                    },
                    modifier = Modifier
                        .padding(PADDING)
                        .fillMaxWidth(),
                    label = { Text(text = stringResource(R.string.stream_id)) },
                    supportingText = {
                        viewState.streamidErrMsg?.let {
                            // As with the passphrase, a message appears only when streamidErrMsg
                            // is set, and isStreamidError drives the error colouring.
                            Text(text = it, style = MaterialTheme.typography.bodySmall)
                        }
                    },
                    isError = viewState.isStreamidError,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    maxLines = 1
                )
            }

            // The HTTP type is stored as its position: 0 is auto, 1 is HLS, 2 is DASH and 3 is
            // progressive media.
            if (viewState.streamProtocol == StreamProtocol.HTTP) {
                DropdownSelector(
                    label = stringResource(R.string.http_type),
                    entries = listOf(
                        stringResource(R.string.http_auto),
                        stringResource(R.string.http_hls),
                        stringResource(R.string.http_dash),
                        stringResource(R.string.http_progressive_media)
                    ),
                    entryIndex = viewState.httpType,
                    onSelected = {
                        viewModel.onHttpTypeChange(it)
                    },
                    padding = PADDING
                )

                // drmType is the position in this four-entry list and is compared against
                // DRM_TYPE_NONE below.
                DropdownSelector(
                    label = stringResource(R.string.drm_type),
                    entries = listOf(
                        stringResource(R.string.drm_none),
                        stringResource(R.string.drm_widewine),
                        stringResource(R.string.drm_clearkey),
                        stringResource(R.string.drm_playready),
                    ),
                    entryIndex = viewState.drmType,
                    onSelected = {
                        viewModel.onDrmTypeChange(it)
                    },
                    padding = PADDING
                )

                // index 0 of the DRM list is "none"
                if (viewState.drmType != DRM_TYPE_NONE) {
                    // The licence URL field exists only while a DRM type is chosen. Switching back
                    // to none removes it from the screen, but the view model keeps drmLicenseUri
                    // as it was.
                    UriTextField(
                        label = stringResource(R.string.drm_license_url),
                        value = viewState.drmLicenseUri,
                        onValueChange = {
                            viewModel.onDrmLicenseUriChange(it)
                        },
                        imeAction = ImeAction.Done,
                        isError = viewState.isDrmLicenseUriError,
                        padding = PADDING
                    )
                }
            }
        }
    }
}
