/*
 * Lists the purchase states a settings screen can show and the billing commands it can send. Some
 * of those commands carry the Activity or Context they act on.
 */
package com.dorsara.player.model

import android.app.Activity
import android.content.Context

class SettingsContract {
    sealed class State {
        data object Cancelled: State()
        data object Nothing: State()
        data object BillingError: State()
        data object AcknowledgePurchase: State()
        data object AlreadyOwned: State()
        data object Purchased: State()
        data object StartPurchaseFlow: State()
        /**
         * count is the number reported for a restore.
         */
        class Restored(val count: Int): State()
        /**
         * price is a ready-to-show string, not a number.
         */
        class ShowPurchaseOffer(val price: String): State()
    }

    sealed class Command {
        class MakePurchase(val activity: Activity): Command()
        class StartPurchaseFlow(val context: Context): Command()
        class RestorePurchases(val context: Context): Command()
        data object DestroyBilling: Command()
    }
}
