/*
 * Subscription helpers: the video wall product id, a subscribed check over the stored Subscription
 * records, and copying a Play Billing Purchase onto a record.
 */
package com.dorsara.player.billing

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.dorsara.player.ObjectBox
import timber.log.Timber

/**
 * The subscription product that unlocks video walls.
 */
fun getProductId(): String = "video_wall_subscription"

/**
 * True only while the Subscription box holds a PURCHASED record of getProductId().
 */
fun isSubscribed(): Boolean {
    val productId = getProductId()
    // Loads every stored record on each call; an empty box, or records only in other states such
    // as PENDING, give false.
    return ObjectBox.boxStore.boxFor(Subscription::class.java).all.any {
        it.productId == productId && it.purchaseState == Purchase.PurchaseState.PURCHASED
    }
}

/**
 * The stored record of product, or a new one when none is stored.
 */
fun purchaseForProduct(subscriptions: List<Subscription>, product: String): Subscription =
    subscriptions.firstOrNull { it.productId == product } ?: Subscription()

/**
 * Java sees this wrapper as setSubscriptionFrom, which keeps it apart from the setFrom extension
 * in the same file class.
 */
@JvmName("setSubscriptionFrom")
fun setFrom(subscription: Subscription, purchase: Purchase, product: String) =
    subscription.setFrom(purchase, product)

fun Subscription.setFrom(purchase: Purchase, product: String) {
    purchaseState = purchase.purchaseState
    quantity = purchase.quantity
    purchaseTime = purchase.purchaseTime
    obfuscatedAccountId = purchase.accountIdentifiers?.obfuscatedAccountId
    obfuscatedProfileId = purchase.accountIdentifiers?.obfuscatedProfileId
    orderId = purchase.orderId
    packageName = purchase.packageName
    productId = product
    purchaseToken = purchase.purchaseToken
    signature = purchase.signature
    acknowledged = purchase.isAcknowledged
    autoRenewing = purchase.isAutoRenewing
}

internal fun log(tag: String, billingResult: BillingResult) {
    Timber.d("$tag: BillingResponse ${billingResult.responseCode} ${billingResult.debugMessage}")
}
