/*
 * Describes the StreamGroup entity to ObjectBox: its database name, entity id 2, the five Property
 * objects with their property ids, the id getter and the cursor factory. The store reads this
 * through the EntityInfo getters, and StreamGroupCursor copies the property ids from the static
 * fields.
 */
package com.dorsara.player.entity;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class StreamGroup_ implements EntityInfo<StreamGroup> {
    public static final String __DB_NAME = "StreamGroup";

    public static final int __ENTITY_ID = 2;

    public static final String __ENTITY_NAME = "StreamGroup";

    public static final Class<StreamGroup> __ENTITY_CLASS = StreamGroup.class;

    public static final CursorFactory<StreamGroup> __CURSOR_FACTORY = new StreamGroupCursor.Factory();

    static final StreamGroupIdGetter __ID_GETTER = new StreamGroupIdGetter();

    /**
     * Must be created before the Property fields below, which take it as their owner; if declared
     * after them, they would capture null during static initialization.
     */
    public static final StreamGroup_ __INSTANCE = new StreamGroup_();

    /**
     * Arguments are owner, position in __ALL_PROPERTIES, property id, type and name, with true
     * marking the id property; each property id here is its position plus one.
     */
    public static final Property<StreamGroup> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    public static final Property<StreamGroup> name = new Property<>(__INSTANCE, 1, 2, String.class, "name");

    public static final Property<StreamGroup> rows = new Property<>(__INSTANCE, 2, 3, int.class, "rows");

    public static final Property<StreamGroup> cols = new Property<>(__INSTANCE, 3, 4, int.class, "cols");

    public static final Property<StreamGroup> streamIds = new Property<>(__INSTANCE, 4, 5, String.class, "streamIds");

    /**
     * Ordered by the position argument of each Property, 0 to 4.
     */
    @SuppressWarnings("unchecked")
    public static final Property<StreamGroup>[] __ALL_PROPERTIES = new Property[]{
            id,
            name,
            rows,
            cols,
            streamIds
    };

    public static final Property<StreamGroup> __ID_PROPERTY = id;

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public Class<StreamGroup> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public Property<StreamGroup> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<StreamGroup> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<StreamGroup> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public Property<StreamGroup>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    /**
     * Reads the id straight from the entity; StreamGroupCursor uses it through __ID_GETTER.
     */
    static final class StreamGroupIdGetter implements IdGetter<StreamGroup> {
        @Override
        public long getId(StreamGroup object) {
            return object.getId();
        }
    }
}
