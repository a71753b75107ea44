/*
 * An ObjectBox entity holding one restored subscription purchase per row; RestorePurchases wipes
 * and refills the box from each query and sets acknowledged after a successful acknowledgement.
 */
package com.dorsara.player.billing

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id

@Entity
data class Subscription(
        @Id var id: Long = 0,
        var purchaseState: Int = 0,
        var quantity: Int = 0,
        var purchaseTime: Long = 0,
        var obfuscatedAccountId: String? = null,
        var obfuscatedProfileId: String? = null,
        var orderId: String? = null,
        var packageName: String = "",
        var productId: String = "",
        var purchaseToken: String = "",
        var signature: String = "",
        var acknowledged: Boolean = false,
        var autoRenewing: Boolean = false
)
