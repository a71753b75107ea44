/*
 * Backs a form that creates or edits one stored stream. An init coroutine on the IO dispatcher
 * loads the record by the saved "id", or builds a new one with defaults, and gathers the device's
 * IP addresses. The InitForm command then copies that record into the state. The public
 * on...Change handlers each replace one field of _state, and onUriChange also handles pasted SRT
 * URIs. Exit compares the form with the record to choose between the discard dialog and Done. Save
 * validates the form and writes the record back. All of these share editedStream, which stays null
 * until init has finished.
 */
package com.dorsara.player.model

import android.net.Uri
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.dorsara.player.ObjectBox
import com.dorsara.libsldp.SrtConfig
import com.dorsara.player.R
import com.dorsara.player.common.BUFFERING_DEF
import com.dorsara.player.common.DRM_TYPE_NONE
import com.dorsara.player.common.LATENCY_DEF
import com.dorsara.player.common.PBKEYLEN_DEF
import com.dorsara.player.common.StreamProtocol
import com.dorsara.player.common.UriError
import com.dorsara.player.common.UriResult
import com.dorsara.player.common.safeInt
import com.dorsara.player.common.textFieldValue
import com.dorsara.player.datastore.DataStoreRepository
import com.dorsara.player.entity.Stream
import com.dorsara.player.model.StreamEditorContract.CommandResult
import dagger.hilt.android.lifecycle.HiltViewModel
import io.objectbox.Box
import io.objectbox.kotlin.boxFor
import java.net.NetworkInterface
import java.net.SocketException
import java.net.URI
import java.net.URISyntaxException
import java.util.Collections
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Commands go through handleCommand. Field edits come in through the public on...Change methods,
 * each of which replaces one value in _state with copy.
 */
@HiltViewModel
class StreamEditorViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    dataStore: DataStoreRepository,
    private val resourcesProvider: ResourcesProvider
) : BaseViewModel<StreamEditorContract.Command, StreamEditorContract.State>(dataStore) {

    /**
     * consume does nothing here, so every reaction happens in handleCommand or in the field
     * handlers.
     */
    override fun consume(event: StreamEditorContract.State) {}
    /**
     * The form starts with result None, and init then moves it to InProgress.
     */
    override fun createInitialState() = StreamEditorContract.State(CommandResult.None)

    /**
     * Each of the five commands listed goes to its own private handler. None of them takes an
     * argument from the command.
     */
    override fun handleCommand(command: StreamEditorContract.Command) {
        when (command) {
            is StreamEditorContract.Command.InitForm -> onInitialized()
            is StreamEditorContract.Command.Save -> onSave()
            is StreamEditorContract.Command.Exit -> onExit()
            is StreamEditorContract.Command.Dismiss -> onDismiss()
            is StreamEditorContract.Command.DeleteStream -> onDeleteStream()
        }
    }

    /**
     * editedStream is null until the init coroutine sets it, and stays null if the saved id has no
     * record. isModified, onInitialized, onDeleteStream and save all check it before using it.
     */
    private var editedStream: Stream? = null
    /**
     * The same box serves all three storage steps: it reads in init, puts in save and removes in
     * onDeleteStream.
     */
    private val streamBox: Box<Stream> = ObjectBox.boxStore.boxFor()
    /**
     * If no "id" is saved, streamId is 0 and the editor creates a new stream.
     */
    private val streamId = savedStateHandle.get<Long>("id") ?: 0L

    /**
     * Numeric fields store the result of safeInt rather than the typed text. That parsed value is
     * what isModified and onSave compare and check.
     */
    fun onBitrateChange(value: String) {
        _state.update { it.copy(bitrate = value.safeInt()) }
    }

    fun onBufferingChange(value: String) {
        _state.update { it.copy(buffering = value.safeInt()) }
    }

    fun onDrmLicenseUriChange(value: String) {
        _state.update { it.copy(drmLicenseUri = value) }
    }

    fun onDrmTypeChange(value: Int) {
        _state.update { it.copy(drmType = value) }
    }

    fun onHttpTypeChange(value: Int) {
        _state.update { it.copy(httpType = value) }
    }

    fun onLatencyChange(value: String) {
        _state.update { it.copy(latency = value.safeInt()) }
    }

    fun onMaxbwChange(value: String) {
        _state.update { it.copy(maxbw = value.safeInt()) }
    }

    fun onModeChange(value: Int) {
        _state.update { it.copy(mode = value) }
    }

    fun onNameChange(value: String) {
        _state.update { it.copy(name = value) }
    }

    fun onOffsetChange(value: String) {
        _state.update { it.copy(offset = value.safeInt()) }
    }

    fun onPassphraseChange(value: String) {
        _state.update { it.copy(passphrase = value) }
    }

    /**
     * Both the picker index and the key length it maps to are stored. This lets the picker show
     * the index while save and isModified use the length.
     */
    fun onPbkeylenChange(index: Int) {
        _state.update {
            it.copy(
                pbkeylen = index.toPbkeylenValue(),
                pbkeylenIndex = index
            )
        }
    }

    fun onSrtModeChange(index: Int) {
        _state.update { it.copy(srtMode = index) }
    }

    fun onSteadyEnabledChange(value: Boolean) {
        _state.update { it.copy(steadyEnabled = value) }
    }

    fun onStreamidChange(value: String) {
        _state.update { it.copy(streamid = value) }
    }

    /**
     * The check compares only the lengths, not the content. For example, going from 5 to 40
     * characters is a jump of 35, above 20, so the new text goes through onPaste. Going from 5 to
     * 25 characters is only 20, so the text is stored as typed.
     */
    fun onUriChange(value: String) {
        val newLength = value.length
        val oldLength = _state.value.uri.length
        // A large jump in length is treated as a paste
        if (newLength - oldLength > 20) {
            onPaste(value)
        } else {
            _state.update { it.copy(uri = value) }
        }
        // This runs after the branch above and reads _state.value again, so it sees the URI as
        // onPaste left it. pbkeylenIndex is derived again here because a pasted query may have
        // changed pbkeylen.
        _state.update {
            it.copy(
                streamProtocol = StreamProtocol.fromUri(_state.value.uri),
                pbkeylenIndex = _state.value.pbkeylen.toPbkeylenIndex()
            )
        }
    }

    /**
     * With no record loaded yet, nothing counts as modified. A new stream counts as modified only
     * once its URI is non-blank. For example, a new form with only a name typed exits without the
     * dialog.
     */
    private fun isModified(): Boolean = when {
        editedStream == null -> false
        editedStream!!.id == Stream.NEW_STREAM_ID -> _state.value.uri.isNotBlank()
        else -> isModified(editedStream!!, _state.value)
    }

    /**
     * Stored strings pass through textFieldValue, just as onInitialized fills the form, so a form
     * left untouched compares equal. Only the options of the protocol given by the form's current
     * URI are compared. steadyUnsupported is never compared.
     */
    private fun isModified(stream: Stream, st: StreamEditorContract.State): Boolean = when {
        stream.name.textFieldValue() != st.name -> true
        stream.uri.textFieldValue() != st.uri -> true
        stream.mode != st.mode -> true
        stream.buffering != st.buffering -> true
        // The let block yields a Boolean that acts as one when condition. It is true when any
        // option of the current protocol differs, and false for any other protocol.
        StreamProtocol.fromUri(st.uri).let { protocol ->
            when (protocol) {
                StreamProtocol.SLDP -> {
                    stream.offset != st.offset
                            || stream.steady_enabled != st.steadyEnabled
                            || stream.bitrate != st.bitrate
                }
                StreamProtocol.SRT -> {
                    stream.srt_mode != st.srtMode
                            || stream.pbkeylen != st.pbkeylen
                            || stream.passphrase.textFieldValue() != st.passphrase
                            || stream.latency != st.latency
                            || stream.maxbw != st.maxbw
                            || stream.streamid.textFieldValue() != st.streamid
                }
                StreamProtocol.HTTP -> {
                    stream.type != st.httpType
                            || stream.drm_scheme != st.drmType
                            || stream.drm_license_uri.textFieldValue() != st.drmLicenseUri
                }
                else -> false
            }
        } -> true
        else -> false
    }

    /**
     * Only the dialog flag is cleared; the form fields and editedStream stay as they are.
     */
    private fun onDismiss() {
        _state.update { it.copy(showDiscardChangesDialog = false) }
    }

    /**
     * With unsaved changes the screen gets the discard dialog instead of Done. Without changes it
     * leaves at once.
     */
    private fun onExit() {
        if (isModified()) {
            _state.update { it.copy(showDiscardChangesDialog = true) }
        } else {
            _state.update { it.copy(result = CommandResult.Done) }
        }
    }

    /**
     * Removes the stream being edited, then reports Done so the screen goes back.
     */
    private fun onDeleteStream() {
        // The removal runs on the IO dispatcher. If editedStream is null nothing is removed, but
        // Done is still reported.
        viewModelScope.launch(Dispatchers.IO) {
            editedStream?.also { streamBox.remove(it) }
            _state.update { it.copy(result = CommandResult.Done) }
        }
    }

    /**
     * This does nothing until the init coroutine has set editedStream.
     */
    private fun onInitialized() {
        // Every form field is overwritten from the record, so any edits made before this call are
        // lost. streamProtocol and pbkeylenIndex are derived from the stored values, and
        // isInitialized is set to true.
        editedStream?.also { stream ->
            val uri = stream.uri.textFieldValue()
            _state.update {
                it.copy(
                    result = CommandResult.None,
                    name = stream.name.textFieldValue(),
                    uri = uri,
                    streamProtocol = StreamProtocol.fromUri(uri),
                    mode = stream.mode,
                    buffering = stream.buffering,
                    srtMode = stream.srt_mode,
                    pbkeylen = stream.pbkeylen,
                    pbkeylenIndex = stream.pbkeylen.toPbkeylenIndex(),
                    passphrase = stream.passphrase.textFieldValue(),
                    latency = stream.latency,
                    maxbw = stream.maxbw,
                    streamid = stream.streamid.textFieldValue(),
                    offset = stream.offset,
                    steadyEnabled = stream.steady_enabled,
                    steadyUnsupported = stream.steady_unsupported,
                    bitrate = stream.bitrate,
                    httpType = stream.type,
                    drmType = stream.drm_scheme,
                    drmLicenseUri = stream.drm_license_uri.textFieldValue(),
                    isInitialized = true,
                    streamId = stream.id
                )
            }
        }
    }

    private fun onPaste(uriStr: String) {
        if (StreamProtocol.fromUri(uriStr) != StreamProtocol.SRT) {
            _state.update { it.copy(uri = uriStr) }
            return
        }
        // SRT URIs keep only scheme, host and port; options are taken from the query
        var uri: URI
        try {
            uri = URI(uriStr)
            // Rebuilding the URI drops the user info, path, query and fragment. A missing port
            // stays missing, because getPort returns -1 and the constructor then omits it.
            uri = URI(uri.scheme, null, uri.host, uri.port, null, null, null)
            _state.update { it.copy(uri = uri.toString()) }
        } catch (e: URISyntaxException) {
            _state.update { it.copy(uri = uriStr) }
            return
        }
        // The original string, not the rebuilt one, is parsed again here so that its query
        // parameters are still available. Unknown parameter names are ignored. Values that fail a
        // check leave the field as it was.
        with(Uri.parse(uriStr)) {
            queryParameterNames.forEach { qn ->
                val qv = getQueryParameter(qn)
                when (qn) {
                    "mode" -> {
                        // Any mode value other than these three leaves srtMode unchanged.
                        when (qv) {
                            "listener" -> _state.update { it.copy(srtMode = SrtConfig.LISTENER) }
                            "caller" -> _state.update { it.copy(srtMode = SrtConfig.CALLER) }
                            "rendezvous" -> _state.update { it.copy(srtMode = SrtConfig.RENDEZVOUS) }
                        }
                    }
                    "pbkeylen" -> {
                        // A missing value becomes 0, which is not in pbkeylenValues, so pbkeylen
                        // keeps its current value.
                        val pbkeylen = qv?.safeInt() ?: 0
                        if (pbkeylenValues.contains(pbkeylen)) {
                            _state.update { it.copy(pbkeylen = pbkeylen) }
                        }
                    }
                    "passphrase" -> {
                        // The 10..79 range matches the length check in onSave, so a pasted
                        // passphrase can never fail that check.
                        if (qv != null && qv.length in 10..79) {
                            _state.update { it.copy(passphrase = qv) }
                        }
                    }
                    "latency" -> {
                        // Zero, negative and missing values are ignored, and the current latency
                        // stays.
                        val latency = qv?.safeInt() ?: 0
                        if (latency > 0) {
                            _state.update { it.copy(latency = latency) }
                        }
                    }
                    "maxbw" -> {
                        val maxbw = qv?.safeInt() ?: 0
                        if (maxbw > 0) {
                            _state.update { it.copy(maxbw = maxbw) }
                        }
                    }
                    "streamid" -> {
                        // The upper limit of 512 is the same one onSave enforces.
                        if (qv != null && qv.length in 1..512) {
                            _state.update { it.copy(streamid = qv) }
                        }
                    }
                }
            }
        }
    }

    /**
     * Validation happens on the main path, and only a form that passes is saved on the IO
     * dispatcher. UriResult normalises the URI; an empty result means it was rejected, and the
     * error it carries selects the message.
     */
    private fun onSave() {
        val uriResult = UriResult.fromUri(_state.value.uri)
        val uriLength = uriResult.uri.length
        val emptyUri = (uriLength == 0)
        val uriError = when {
            // The message is chosen only when the URI was rejected. For INVALID_URI the parser's
            // own text is shown instead of a string resource.
            uriLength == 0 -> when (uriResult.error) {
                UriError.MISSING_URI -> resourcesProvider.getString(R.string.no_uri)
                UriError.INVALID_URI -> uriResult.syntaxException
                UriError.MISSING_HOST -> resourcesProvider.getString(R.string.no_host)
                UriError.MISSING_SCHEME -> resourcesProvider.getString(R.string.no_scheme)
                UriError.UNSUPPORTED_SCHEME -> resourcesProvider.getString(
                    R.string.unsupported_scheme,
                    uriResult.scheme
                )
                UriError.MISSING_APP_STREAM -> resourcesProvider.getString(R.string.no_app_stream)
                UriError.MISSING_PORT -> resourcesProvider.getString(R.string.no_port)
            }
            else -> ""
        }
        var passphraseLengthError = false
        var passphraseLengthMessage = ""
        var streamidLengthError = false
        var streamidLengthMessage = ""
        // Passphrase and streamid limits apply only to SRT. An empty passphrase is allowed. For
        // example, "abc" (3 characters) is reported as too short, and 80 characters is reported as
        // too long.
        if (uriResult.protocol == StreamProtocol.SRT) {
            passphraseLengthError = _state.value.passphrase.length in 1..9
            if (passphraseLengthError) {
                passphraseLengthMessage = resourcesProvider.getString(R.string.passphrase_too_short)
            } else if (_state.value.passphrase.length > 79) {
                passphraseLengthError = true
                passphraseLengthMessage = resourcesProvider.getString(R.string.passphrase_too_long)
            }
            streamidLengthError = (_state.value.streamid.length > 512)
            if (streamidLengthError) {
                streamidLengthMessage = resourcesProvider.getString(R.string.streamid_too_long)
            }
        }
        var drmLicenseError = false
        // An HTTP stream with a DRM type other than none needs a non-blank license URI.
        if (uriResult.protocol == StreamProtocol.HTTP) {
            if (_state.value.drmType != DRM_TYPE_NONE) {
                drmLicenseError = _state.value.drmLicenseUri.isBlank()
            }
        }
        when {
            // All four error flags are written together, so flags left from an earlier attempt are
            // replaced. Any single failure blocks the save.
            emptyUri
                    || passphraseLengthError
                    || streamidLengthError
                    || drmLicenseError ->
                _state.update {
                    it.copy(
                        isUriError = emptyUri,
                        uriErrMsg = uriError,
                        isPassphraseError = passphraseLengthError,
                        passphraseErrMsg = passphraseLengthMessage,
                        isStreamidError = streamidLengthError,
                        streamidErrMsg = streamidLengthMessage,
                        isDrmLicenseUriError = drmLicenseError
                    )
                }
            else -> viewModelScope.launch(Dispatchers.IO) { save(uriResult) }
        }
    }

    /**
     * Only non-loopback interfaces are listed, and both IPv4 and IPv6 addresses are included.
     * Each is listed by its numeric address, with no lookup. A SocketException returns whatever
     * was collected before it.
     */
    private fun readIpList(): List<String> {
        // Addresses are collected as the walk goes, so those read before an exception are still
        // returned.
        val ipList = mutableListOf<String>()
        try {
            for (ni in Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isLoopback) {
                    for (address in Collections.list(ni.inetAddresses)) {
                        // Every listed address is also logged together with its interface's
                        // display name.
                        Timber.d("${ni.displayName} : ${address.hostAddress}")
                        ipList.add(address.hostAddress)
                    }
                }
            }
        } catch (e: SocketException) {
            // do nothing
        }
        return ipList
    }

    /**
     * Options that do not belong to the URI's protocol are reset to their defaults, so a stored
     * stream keeps only its own protocol's options. Done is reported even when editedStream is null.
     */
    private fun save(uriResult: UriResult) {
        // When editedStream is null nothing is written, yet Done is still reported below.
        editedStream?.also {
            it.name = _state.value.run { name.ifBlank { uriResult.host } }
            // The normalised URI from UriResult is stored, not the raw text from the form.
            it.uri = uriResult.uri
            it.mode = _state.value.mode
            // A buffering value of 0 or less falls back to BUFFERING_DEF.
            it.buffering = if (_state.value.buffering > 0) _state.value.buffering else BUFFERING_DEF

            val isSrtStream = uriResult.protocol == StreamProtocol.SRT
            val isHttpStream = uriResult.protocol == StreamProtocol.HTTP
            val isSldpStream = uriResult.protocol == StreamProtocol.SLDP

            // The SRT options below keep the form's values only for an SRT URI. Otherwise they are
            // reset to 0, null or the default constants.
            it.srt_mode = if (isSrtStream) _state.value.srtMode else 0
            // Any key length other than 16, 24 or 32 is saved as PBKEYLEN_DEF.
            it.pbkeylen = if (isSrtStream && _state.value.pbkeylen in pbkeylenValues) {
                _state.value.pbkeylen
            } else {
                PBKEYLEN_DEF
            }
            it.passphrase = if (isSrtStream && _state.value.passphrase.isNotBlank()) {
                _state.value.passphrase
            } else {
                null
            }
            it.streamid = if (isSrtStream && _state.value.streamid.isNotBlank()) {
                _state.value.streamid
            } else {
                null
            }
            // Unlike maxbw, which resets to 0, latency resets to LATENCY_DEF. That is the same
            // value init gives a new stream.
            it.latency = if (isSrtStream && _state.value.latency > 0) _state.value.latency else {
                LATENCY_DEF
            }
            it.maxbw = if (isSrtStream && _state.value.maxbw > 0) _state.value.maxbw else 0

            // The SLDP options keep their values only for an SLDP URI; otherwise offset and
            // bitrate become 0 and steady is turned off.
            it.offset = if (isSldpStream && _state.value.offset > 0) _state.value.offset else 0
            it.steady_enabled = if (isSldpStream) _state.value.steadyEnabled else false
            it.bitrate = if (isSldpStream && _state.value.bitrate > 0) _state.value.bitrate else 0

            // The HTTP type and DRM scheme keep their values only for an HTTP URI; otherwise they
            // become 0.
            it.type = if (isHttpStream) _state.value.httpType else 0
            it.drm_scheme = if (isHttpStream) _state.value.drmType else 0
            // The license URI is kept only when DRM is selected; otherwise it is stored as null.
            it.drm_license_uri =
                if (isHttpStream
                    && _state.value.drmType != DRM_TYPE_NONE
                    && _state.value.drmLicenseUri.isNotEmpty()
                    && _state.value.drmLicenseUri.isNotBlank()
                ) {
                    _state.value.drmLicenseUri
                } else {
                    null
                }
            // A stream with id 0 is inserted as a new record and given a fresh id by ObjectBox.
            // Any other id updates the existing record.
            streamBox.put(it)
        }
        _state.update { it.copy(result = CommandResult.Done) }
    }

    companion object {

        /**
         * The allowed key lengths are shared by the paste check and by save. Any other value falls
         * back to PBKEYLEN_DEF.
         */
        private val pbkeylenValues = listOf(16, 24, 32)

    }

    /**
     * init starts the load as soon as the view model is built, so an InitForm command that arrives
     * before it finishes does nothing.
     */
    init {
        viewModelScope.launch(Dispatchers.IO) {
            // InProgress(0) marks the start of the load.
            _state.update { it.copy(result = CommandResult.InProgress(0)) }
            // A positive streamId loads the existing stream, and a missing record yields null. Otherwise
            // a new, unsaved stream (id 0) gets the same defaults save applies.
            editedStream = if (streamId > 0) streamBox[streamId] else {
                Stream().apply {
                    buffering = BUFFERING_DEF
                    latency = LATENCY_DEF
                    pbkeylen = PBKEYLEN_DEF
                }
            }
            when {
                // A missing record ends with Failed, so InProgress(100) is never reported for it.
                editedStream == null -> _state.update {
                    it.copy(result = CommandResult.Failed)
                }
                else -> {
                    // The addresses are joined with newlines; an empty list gives an empty string.
                    val ipList = readIpList().joinToString(separator = "\n") { it }
                    _state.update {
                        it.copy(
                            result = CommandResult.InProgress(100),
                            ips = ipList
                        )
                    }
                }
            }
        }
    }
}
