/*
 * Video wall list state, which holds only whether the user is subscribed.
 */
package com.dorsara.player.model

class VideoWallListContract {
    sealed class State {
        data class SubscriptionState(val isSubscribed: Boolean) : State()
    }
}
