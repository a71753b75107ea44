/*
 * Defines the loading, ready and error states and the steady-support command shared by the local
 * player screen.
 */
package com.dorsara.player.model

class LocalPlayerContract {
    sealed class State {
        data object Initialized : State()
        data object Loading: State()
        data object Error: State()
    }

    sealed class Command {
        class SteadyState(val isSupported: Boolean): Command()
    }
}
