/*
 * Describes the stream editor form. One immutable State holds every editable stream field, with
 * its error flags, the discard dialog flag and the last command result. The commands list the
 * actions the editor accepts. Two helpers convert the SRT key length in bytes to a 0-based choice
 * index and back, and doneAllowed allows saving only once the form is initialized.
 */
package com.dorsara.player.model

import com.dorsara.libsldp.SldpPlayer
import com.dorsara.libsldp.SrtConfig
import com.dorsara.player.common.BUFFERING_DEF
import com.dorsara.player.common.LATENCY_DEF
import com.dorsara.player.common.PBKEYLEN_DEF
import com.dorsara.player.common.StreamProtocol

// Maps a pbkeylen value (16, 24, 32) to its selection index and back.
internal fun Int.toPbkeylenIndex(): Int {
    // Any other length, such as 20, maps to index 0 and so reads back as 16.
    return when (this) {
        16 -> 0
        24 -> 1
        32 -> 2
        else -> 0
    }
}

/**
 * Any index outside 0 to 2, such as -1, falls back to 16, which matches index 0.
 */
internal fun Int.toPbkeylenValue(): Int {
    return when (this) {
        0 -> 16
        1 -> 24
        2 -> 32
        else -> 16
    }
}

// Save is offered once the form holds the stream's values.
val StreamEditorContract.State.doneAllowed: Boolean
    get() = isInitialized

object StreamEditorContract {
    /**
     * Change it through copy(). It stores both pbkeylen and its index, and the defaults are tied
     * together through toPbkeylenIndex, so any update must change both through the converters to
     * keep them matching.
     */
    data class State(
        val result: CommandResult = CommandResult.None,
        val name: String = "",
        val uri: String = "",
        val streamProtocol: StreamProtocol = StreamProtocol.UNKNOWN,
        val mode: Int = SldpPlayer.Mode.AUDIO_VIDEO.ordinal,
        val buffering: Int = BUFFERING_DEF,

        val isUriError: Boolean = false,
        val uriErrMsg: String = "",

        val srtMode: Int = SrtConfig.CALLER,
        val latency: Int = LATENCY_DEF,
        val maxbw: Int = 0,
        val pbkeylen: Int = PBKEYLEN_DEF, // AES-128
        val pbkeylenIndex: Int = PBKEYLEN_DEF.toPbkeylenIndex(),
        val passphrase: String = "",

        val isPassphraseError: Boolean = false,
        val passphraseErrMsg: String = "",

        val streamid: String = "",

        val isStreamidError: Boolean = false,
        val streamidErrMsg: String = "",

        val offset: Int = 0,
        val steadyEnabled: Boolean = false,
        val steadyUnsupported: Boolean = true,
        val bitrate: Int = 0,

        val httpType: Int = 0,
        val drmType: Int = 0,
        var drmLicenseUri: String = "",

        val isDrmLicenseUriError: Boolean = false,

        val ips: String = "",

        val showDiscardChangesDialog: Boolean = false,
        val isInitialized: Boolean = false,
        val streamId: Long = 0L,
    )

    /**
     * Reports the last command's outcome. InProgress carries a progress value that starts at 0.
     */
    sealed class CommandResult {
        data object None : CommandResult()
        data class InProgress(val progress: Int = 0) : CommandResult()
        data object Done : CommandResult()
        data object Failed : CommandResult()
    }

    sealed class Command {
        data object Save : Command()
        data object Dismiss : Command()
        data object Exit : Command()
        data object InitForm : Command()
        data object DeleteStream : Command()
    }
}
