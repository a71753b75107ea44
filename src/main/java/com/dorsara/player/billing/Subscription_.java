/*
 * Describes the Subscription entity to ObjectBox: its names, entity id, the Property objects for
 * its thirteen fields, which one is the id, how to read an entity's id and which factory builds
 * its cursor. All of it lives in static fields built once at class load, and the EntityInfo
 * methods just return them; SubscriptionCursor reads its property ids from here when it writes.
 */
package com.dorsara.player.billing;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class Subscription_ implements EntityInfo<Subscription> {

    public static final String __DB_NAME = "Subscription";

    public static final int __ENTITY_ID = 3;

    public static final String __ENTITY_NAME = "Subscription";

    public static final Class<Subscription> __ENTITY_CLASS = Subscription.class;

    public static final CursorFactory<Subscription> __CURSOR_FACTORY = new SubscriptionCursor.Factory();

    static final SubscriptionIdGetter __ID_GETTER = new SubscriptionIdGetter();

    /**
     * Must stay above the properties, since each Property constructor takes it and static fields
     * initialize in textual order.
     */
    public final static Subscription_ __INSTANCE = new Subscription_();

    /**
     * The arguments are ordinal, property id, type and name; the true flag and the trailing db
     * name mark this as the entity's id property.
     */
    public final static Property<Subscription> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    public final static Property<Subscription> purchaseState = new Property<>(__INSTANCE, 1, 2, int.class, "purchaseState");

    public final static Property<Subscription> quantity = new Property<>(__INSTANCE, 2, 3, int.class, "quantity");

    public final static Property<Subscription> purchaseTime = new Property<>(__INSTANCE, 3, 4, long.class, "purchaseTime");

    public final static Property<Subscription> obfuscatedAccountId = new Property<>(__INSTANCE, 4, 5, String.class, "obfuscatedAccountId");

    public final static Property<Subscription> obfuscatedProfileId = new Property<>(__INSTANCE, 5, 6, String.class, "obfuscatedProfileId");

    /**
     * The extra arguments name EncryptionConverter and String as converter and custom type,
     * matching the converter SubscriptionCursor applies to this field before storing it; the next
     * four properties follow the same pattern.
     */
    public final static Property<Subscription> orderId = new Property<>(__INSTANCE, 6, 7, String.class, "orderId", false, "orderId", EncryptionConverter.class, String.class);

    public final static Property<Subscription> packageName = new Property<>(__INSTANCE, 7, 8, String.class, "packageName", false, "packageName", EncryptionConverter.class, String.class);

    public final static Property<Subscription> productId = new Property<>(__INSTANCE, 8, 9, String.class, "productId", false, "productId", EncryptionConverter.class, String.class);

    public final static Property<Subscription> purchaseToken = new Property<>(__INSTANCE, 9, 10, String.class, "purchaseToken", false, "purchaseToken", EncryptionConverter.class, String.class);

    public final static Property<Subscription> signature = new Property<>(__INSTANCE, 10, 11, String.class, "signature", false, "signature", EncryptionConverter.class, String.class);

    public final static Property<Subscription> acknowledged = new Property<>(__INSTANCE, 11, 12, boolean.class, "acknowledged");

    public final static Property<Subscription> autoRenewing = new Property<>(__INSTANCE, 12, 13, boolean.class, "autoRenewing");

    /**
     * Entries follow ordinal order 0 to 12, so each property's ordinal equals its index in this
     * array.
     */
    @SuppressWarnings("unchecked")
    public final static Property<Subscription>[] __ALL_PROPERTIES = new Property[]{
            id,
            purchaseState,
            quantity,
            purchaseTime,
            obfuscatedAccountId,
            obfuscatedProfileId,
            orderId,
            packageName,
            productId,
            purchaseToken,
            signature,
            acknowledged,
            autoRenewing
    };

    public final static Property<Subscription> __ID_PROPERTY = id;

    @Override
    public Property<Subscription>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<Subscription> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<Subscription> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<Subscription> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    /**
     * Reads the id through the entity's getter; SubscriptionCursor.getId delegates to this same
     * instance.
     */
    static final class SubscriptionIdGetter implements IdGetter<Subscription> {
        @Override
        public long getId(Subscription object) {
            return object.getId();
        }
    }

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    @Override
    public Class<Subscription> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

}
