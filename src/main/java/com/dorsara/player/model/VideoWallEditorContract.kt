/*
 * States and commands for the video wall editor; the editor view model sets Loading progress to 0,
 * then 100.
 */
package com.dorsara.player.model

class VideoWallEditorContract {
    sealed class State {
        data object Idle : State()
        data object Done : State()
        data object Error : State()
        class Loading(val progress: Int) : State()
    }

    sealed class Command {
        data object Save : Command()
        data object InitForm : Command()
    }
}
