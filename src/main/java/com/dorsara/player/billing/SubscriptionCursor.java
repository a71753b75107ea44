/*
 * Writes Subscription entities into an ObjectBox store: put reads each getter, passes five string
 * fields through their own EncryptionConverter, and hands all values to the native cursor in two
 * collect calls, the second of which returns the id the store assigned. Property ids come from
 * Subscription_, whose cursor factory builds this class through the nested Factory.
 */
package com.dorsara.player.billing;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class SubscriptionCursor extends Cursor<Subscription> {
    private static final Subscription_.SubscriptionIdGetter ID_GETTER = Subscription_.__ID_GETTER;
    private static final int __ID_purchaseState = Subscription_.purchaseState.id;
    private static final int __ID_quantity = Subscription_.quantity.id;
    private static final int __ID_purchaseTime = Subscription_.purchaseTime.id;
    private static final int __ID_obfuscatedAccountId = Subscription_.obfuscatedAccountId.id;
    private static final int __ID_obfuscatedProfileId = Subscription_.obfuscatedProfileId.id;
    /**
     * Each converted field gets its own converter instance, created with the cursor and used only
     * inside put.
     */
    final private EncryptionConverter orderIdConverter = new EncryptionConverter();
    private static final int __ID_orderId = Subscription_.orderId.id;
    final private EncryptionConverter packageNameConverter = new EncryptionConverter();
    private static final int __ID_packageName = Subscription_.packageName.id;
    final private EncryptionConverter productIdConverter = new EncryptionConverter();
    private static final int __ID_productId = Subscription_.productId.id;
    final private EncryptionConverter purchaseTokenConverter = new EncryptionConverter();
    private static final int __ID_purchaseToken = Subscription_.purchaseToken.id;
    final private EncryptionConverter signatureConverter = new EncryptionConverter();
    private static final int __ID_signature = Subscription_.signature.id;
    private static final int __ID_acknowledged = Subscription_.acknowledged.id;
    private static final int __ID_autoRenewing = Subscription_.autoRenewing.id;


    public SubscriptionCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Subscription_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(Subscription entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public long put(Subscription entity) {
        String obfuscatedAccountId = entity.getObfuscatedAccountId();
        // A null value yields property id 0, which makes collect skip that slot, so the property
        // is not written; the value argument is then null as well.
        int __id1 = obfuscatedAccountId != null ? __ID_obfuscatedAccountId : 0;
        String obfuscatedProfileId = entity.getObfuscatedProfileId();
        int __id2 = obfuscatedProfileId != null ? __ID_obfuscatedProfileId : 0;
        String orderId = entity.getOrderId();
        int __id3 = orderId != null ? __ID_orderId : 0;
        String packageName = entity.getPackageName();
        int __id4 = packageName != null ? __ID_packageName : 0;

        // This call passes 0 for the id and flag 1, and carries the two plain strings plus the
        // converted orderId and packageName; only the later call with flag 2 completes the put and
        // returns an id.
        collect400000(cursor, 0,
                1,
                __id1, __id1 != 0 ? obfuscatedAccountId : null,
                __id2, __id2 != 0 ? obfuscatedProfileId : null,
                __id3, __id3 != 0 ? orderIdConverter.convertToDatabaseValue(orderId) : null,
                __id4, __id4 != 0 ? packageNameConverter.convertToDatabaseValue(packageName) : null);

        String productId = entity.getProductId();
        int __id5 = productId != null ? __ID_productId : 0;
        String purchaseToken = entity.getPurchaseToken();
        int __id6 = purchaseToken != null ? __ID_purchaseToken : 0;
        String signature = entity.getSignature();
        int __id7 = signature != null ? __ID_signature : 0;

        // This call passes the entity's own id and the remaining values; pairs with id 0 fill the
        // unused string, long, int, float and double slots of the fixed signature. Booleans are
        // stored as 1 or 0, and the primitive fields are always written since they cannot be null.
        long __assignedId = collect313311(cursor, entity.getId(),
                2,
                __id5, __id5 != 0 ? productIdConverter.convertToDatabaseValue(productId) : null,
                __id6, __id6 != 0 ? purchaseTokenConverter.convertToDatabaseValue(purchaseToken) : null,
                __id7, __id7 != 0 ? signatureConverter.convertToDatabaseValue(signature) : null,
                0, null,
                __ID_purchaseTime, entity.getPurchaseTime(),
                __ID_purchaseState, entity.getPurchaseState(),
                __ID_quantity, entity.getQuantity(),
                __ID_acknowledged, entity.getAcknowledged() ? 1 : 0,
                __ID_autoRenewing, entity.getAutoRenewing() ? 1 : 0,
                0, 0,
                0, 0.0F,
                0, 0.0
        );
        // The returned id is written back onto the object, so a later put of the same object
        // carries that id instead of the one it had before.
        entity.setId(__assignedId);
        return __assignedId;
    }

    static final class Factory implements CursorFactory<Subscription> {
        @Override
        public Cursor<Subscription> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new SubscriptionCursor(tx, cursor, boxStore);
        }
    }
}
