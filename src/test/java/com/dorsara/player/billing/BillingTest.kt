package com.dorsara.player.billing

import com.android.billingclient.api.Purchase
import com.dorsara.player.ObjectBox
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BillingTest {
    private val box get() = ObjectBox.boxStore.boxFor(Subscription::class.java)

    @After
    fun closeStore() = ObjectBox.boxStore.close()

    @Test
    fun subscribedOnlyWithPurchasedRecord() {
        assertFalse(isSubscribed())
        val record = Subscription(productId = getProductId(), purchaseState = Purchase.PurchaseState.PENDING)
        box.put(record)
        assertFalse(isSubscribed())
        record.purchaseState = Purchase.PurchaseState.PURCHASED
        box.put(record)
        assertTrue(isSubscribed())
    }

    @Test
    fun purchaseStoredEncryptedAndReadBackInClear() {
        val json = """{"orderId":"GPA.1234-5678","packageName":"com.dorsara.player",
            "productId":"${getProductId()}","purchaseTime":1700000000000,"purchaseState":0,
            "purchaseToken":"token-abc","quantity":1,"acknowledged":false,"autoRenewing":true,
            "obfuscatedAccountId":"acc","obfuscatedProfileId":"prof"}"""
        val purchase = Purchase(json, "signature-xyz")
        val record = purchaseForProduct(box.all, getProductId())
        setFrom(record, purchase, getProductId())
        box.put(record)

        val read = purchaseForProduct(box.all, getProductId())
        assertEquals(record, read)
        assertEquals(Purchase.PurchaseState.PURCHASED, read.purchaseState)
        val marked = listOf(read.orderId!!, read.packageName, read.productId, read.purchaseToken, read.signature)
        assertEquals(listOf("GPA.1234-5678", "com.dorsara.player", getProductId(), "token-abc", "signature-xyz"), marked)
        // the box holds the converter's form: a query for the clear product id finds nothing
        assertEquals(0, box.query(Subscription_.productId.equal(getProductId())).build().count())
        val converter = EncryptionConverter()
        marked.forEach { clear ->
            val stored = converter.convertToDatabaseValue(clear)
            assertNotEquals(clear, stored)
            assertEquals(clear, converter.convertToEntityProperty(stored))
        }
    }
}
