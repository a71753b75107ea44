/*
 * Describes the persisted schema of the Stream entity to ObjectBox. Each static Property pairs a
 * field name and Java type with a zero-based ordinal and a property id, and these constants serve
 * both query building and the EntityInfo getters. Every getter returns a static singleton or a
 * fixed literal, so all callers share the same schema objects. Id lookup goes through a nested
 * getter that reads the entity's id field, and cursors come from the Stream cursor factory.
 */
package com.dorsara.player;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "Stream". Can be used for QueryBuilder and for referencing DB names.
 */
public final class Stream_ implements EntityInfo<Stream> {

    /**
     * The database name, entity name and entity id 1 are repeated as literals in getDbName,
     * getEntityName and getEntityId, so a change here must be made there too.
     */
    public static final String __DB_NAME = "Stream";

    public static final int __ENTITY_ID = 1;

    public static final String __ENTITY_NAME = "Stream";

    public static final Class<Stream> __ENTITY_CLASS = Stream.class;

    public static final CursorFactory<Stream> __CURSOR_FACTORY = new StreamCursor.Factory();

    static final StreamIdGetter __ID_GETTER = new StreamIdGetter();

    /**
     * __INSTANCE has to be created before the properties below, because each Property constructor
     * receives it; static initializers run top to bottom, so moving this line further down would
     * pass null to them.
     */
    public static final Stream_ __INSTANCE = new Stream_();

    /**
     * The arguments are the owning entity, the ordinal, the property id, the Java type and the
     * name; the trailing true marks this as the id property, with "id" as its database name.
     */
    public static final Property<Stream> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    public static final Property<Stream> name = new Property<>(__INSTANCE, 1, 2, String.class, "name");

    public static final Property<Stream> uri = new Property<>(__INSTANCE, 2, 3, String.class, "uri");

    public static final Property<Stream> mode = new Property<>(__INSTANCE, 3, 4, int.class, "mode");

    public static final Property<Stream> offset = new Property<>(__INSTANCE, 4, 5, int.class, "offset");

    public static final Property<Stream> buffering = new Property<>(__INSTANCE, 5, 6, int.class, "buffering");

    public static final Property<Stream> bitrate = new Property<>(__INSTANCE, 6, 7, int.class, "bitrate");

    public static final Property<Stream> type = new Property<>(__INSTANCE, 7, 8, int.class, "type");

    public static final Property<Stream> steady_enabled = new Property<>(__INSTANCE, 8, 9, boolean.class, "steady_enabled");

    public static final Property<Stream> steady_unsupported = new Property<>(__INSTANCE, 9, 10, boolean.class, "steady_unsupported");

    public static final Property<Stream> passphrase = new Property<>(__INSTANCE, 10, 11, String.class, "passphrase");

    public static final Property<Stream> pbkeylen = new Property<>(__INSTANCE, 11, 12, int.class, "pbkeylen");

    public static final Property<Stream> latency = new Property<>(__INSTANCE, 12, 13, int.class, "latency");

    public static final Property<Stream> maxbw = new Property<>(__INSTANCE, 13, 14, int.class, "maxbw");

    public static final Property<Stream> streamid = new Property<>(__INSTANCE, 14, 15, String.class, "streamid");

    public static final Property<Stream> srt_mode = new Property<>(__INSTANCE, 15, 16, int.class, "srt_mode");

    public static final Property<Stream> drm_scheme = new Property<>(__INSTANCE, 16, 17, int.class, "drm_scheme");

    public static final Property<Stream> drm_license_uri = new Property<>(__INSTANCE, 17, 18, String.class, "drm_license_uri");

    /**
     * The order follows the ordinals 0 to 17, so each property sits at its ordinal's index; for
     * example passphrase, with ordinal 10, is __ALL_PROPERTIES[10].
     */
    @SuppressWarnings("unchecked")
    public static final Property<Stream>[] __ALL_PROPERTIES = new Property[] {id, name, uri, mode, offset, buffering, bitrate, type, steady_enabled, steady_unsupported, passphrase, pbkeylen, latency, maxbw, streamid, srt_mode, drm_scheme, drm_license_uri};

    public static final Property<Stream> __ID_PROPERTY = id;

    @Override
    public Property<Stream>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<Stream> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<Stream> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<Stream> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public String getDbName() {
        return "Stream";
    }

    @Override
    public Class<Stream> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getEntityName() {
        return "Stream";
    }

    @Override
    public int getEntityId() {
        return 1;
    }

    /**
     * Gives ObjectBox the id of a Stream by reading its id field directly.
     */
    static final class StreamIdGetter implements IdGetter<Stream> {
        @Override
        public long getId(Stream object) {
            return object.id;
        }
    }
}
