/*
 * Declares the list's idle state and a command that removes one stream by id.
 */
package com.dorsara.player.model

class StreamListContract {
    sealed class State {
        data object Idle: State()
    }
    sealed class Command {
        class Remove(val id: Long): Command()
    }
}
