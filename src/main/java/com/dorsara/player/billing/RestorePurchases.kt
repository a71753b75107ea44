/*
 * Restores subscription purchases from Google Play Billing into the local ObjectBox store and
 * reports the outcome through a listener. startFlow connects a BillingClient, queries
 * subscriptions once setup succeeds, and passes the result to onRestorePurchasesResponse. That
 * method replaces every stored Subscription with the purchases matching getProductId().
 * Unacknowledged purchases are acknowledged asynchronously, and the connection stays open until
 * that callback closes it. The client and listener fields are shared by all callbacks, so a new
 * startFlow replaces both.
 */
package com.dorsara.player.billing

import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import com.dorsara.player.ObjectBox
import timber.log.Timber

class RestorePurchases {
    /**
     * Set by startFlow and called with 1 for success or 0 for failure; when null, results are
     * dropped.
     */
    private var listener: OnRestorePurchasesResponseListener? = null

    /**
     * Set between startFlow and the callback that ends the connection, null afterwards, so calls
     * through it then do nothing.
     */
    private var billingClient: BillingClient? = null

    /**
     * Acknowledge purchased product
     * @param purchaseToken obtained from BillingClient
     */
    private fun acknowledgePurchase(purchaseToken: String) {
        val acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build()
        billingClient?.acknowledgePurchase(
                acknowledgePurchaseParams
        ) { billingResult ->
            log("onAcknowledgePurchaseResponse", billingResult)
            // On OK, every stored row with this token is marked acknowledged and 1 is reported per
            // match; if no row matches, the listener hears nothing.
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                val box = ObjectBox.boxStore.boxFor(Subscription::class.java)
                for (subscription in box.query().build().find()) {
                    if (subscription.purchaseToken == purchaseToken) {
                        subscription.acknowledged = true
                        box.put(subscription)
                        Timber.d("acknowledgePurchase")
                        listener?.onRestorePurchasesResponse(1)
                    }
                }
            } else {
                listener?.onRestorePurchasesResponse(0)
            }
            // Closing here is needed because onRestorePurchasesResponse leaves the connection open
            // whenever it started an acknowledgement.
            billingClient?.endConnection()
            billingClient = null
        }
    }


    private fun onRestorePurchasesResponse(
            billingResult: BillingResult,
            purchaseList: List<Purchase>
    ) {
        log("onRestorePurchasesResponse", billingResult)
        var hasUnacknowledgedPurchase = false
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            val productId = getProductId()
            var found = false
            val box = ObjectBox.boxStore.boxFor(Subscription::class.java)
            // Clearing first makes the box mirror the latest query, so a purchase missing from
            // this list leaves no row behind.
            box.removeAll() // remove all records and put new records
            for (purchase in purchaseList) {
                Timber.d("Have state ${purchase.purchaseState}")
                Timber.d(purchase.originalJson)
                // At most one row is stored per purchase: break skips the remaining products once
                // one equals getProductId(). Products [a, b] with productId b store one row for b.
                for (product in purchase.products) {
                    found = product == productId
                    if (found) {
                        val stored = Subscription()
                        stored.setFrom(purchase, product)
                        box.put(stored)
                        Timber.d("Have $product ${purchase.purchaseState}")
                        Timber.d("Put ${stored.productId} ${stored.purchaseState}")
                        // Only PURCHASED items are acknowledged; a pending purchase is stored but
                        // left alone.
                        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED
                                && !purchase.isAcknowledged
                        ) {
                            val purchaseToken = purchase.purchaseToken
                            acknowledgePurchase(purchaseToken)
                            // Defers both the success report and endConnection to the
                            // acknowledgement callback.
                            hasUnacknowledgedPurchase = true
                        }
                        break
                    }
                }
            }
            Timber.d("Restore purchases -> ${purchaseList.size}")
            // With nothing to acknowledge, success is reported here; otherwise acknowledgePurchase
            // reports it.
            if (!hasUnacknowledgedPurchase) {
                listener?.onRestorePurchasesResponse(1)
            }
        } else {
            listener?.onRestorePurchasesResponse(0)
        }
        // The connection stays open until pending acknowledgements complete
        if (!hasUnacknowledgedPurchase) {
            billingClient?.endConnection()
            billingClient = null
        }
    }

    /**
     * Closes any open connection and clears the client, so later callbacks that go through
     * billingClient do nothing.
     */
    fun endConnection() {
        billingClient?.endConnection()
        billingClient = null
    }

    fun startFlow(
            ctx: Context,
            l: OnRestorePurchasesResponseListener?,
    ) {
        Timber.d("Start restore purchases")
        listener = l

        // The builder takes an update listener, but restore reads purchases through
        // queryPurchasesAsync, so updates are only logged.
        val purchasesUpdatedListener =
                PurchasesUpdatedListener { _, _ ->
                    Timber.d("PurchasesUpdatedListener called")
                }

        billingClient =
                BillingClient.newBuilder(ctx)
                        .setListener(purchasesUpdatedListener)
                        .enablePendingPurchases()
                        .build()

        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                log("onBillingSetupFinished [restore]", billingResult)
                // On a failed setup nothing is reported to the listener, and the client stays set
                // until endConnection.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    val queryPurchasesParams =
                            QueryPurchasesParams.newBuilder()
                                    .setProductType(BillingClient.ProductType.SUBS)
                                    .build()
                    billingClient?.queryPurchasesAsync(
                            queryPurchasesParams
                    ) { billingResult, purchaseList ->
                        onRestorePurchasesResponse(billingResult, purchaseList)
                    }
                }
            }

            // A dropped connection is ignored: there is no retry and no listener call.
            override fun onBillingServiceDisconnected() {
            }
        })
    }

    /**
     * count is 1 for success and 0 for failure, and it arrives once per acknowledgement callback
     * when several purchases need acknowledging.
     */
    interface OnRestorePurchasesResponseListener {
        fun onRestorePurchasesResponse(count: Int)
    }
}
