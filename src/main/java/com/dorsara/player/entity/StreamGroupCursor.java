/*
 * Writes StreamGroup entities into the ObjectBox store. The nested Factory creates cursors for
 * StreamGroup_, and put sends both strings and both ints in a single native call, then records the
 * returned id on the entity.
 */
package com.dorsara.player.entity;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class StreamGroupCursor extends Cursor<StreamGroup> {
    static final class Factory implements CursorFactory<StreamGroup> {
        @Override
        public Cursor<StreamGroup> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new StreamGroupCursor(tx, cursor, boxStore);
        }
    }

    private static final StreamGroup_.StreamGroupIdGetter ID_GETTER = StreamGroup_.__ID_GETTER;

    private static final int __ID_name = StreamGroup_.name.id;
    private static final int __ID_streamIds = StreamGroup_.streamIds.id;
    private static final int __ID_rows = StreamGroup_.rows.id;
    private static final int __ID_cols = StreamGroup_.cols.id;

    public StreamGroupCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, StreamGroup_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(StreamGroup entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public long put(StreamGroup entity) {
        String name = entity.getName();
        // Null strings are sent with property id 0 instead of their own id, so no value is given
        // for that field.
        int __id1 = name != null ? __ID_name : 0;
        String streamIds = entity.getStreamIds();
        int __id2 = streamIds != null ? __ID_streamIds : 0;

        // FIRST and COMPLETE together make this one call the whole write; the slots after rows and
        // cols are padded with id 0 pairs because the entity has nothing more to store.
        long id = collect313311(cursor, entity.getId(), PUT_FLAG_FIRST | PUT_FLAG_COMPLETE,
                __id1, name, __id2, streamIds, 0, null, 0, null,
                __ID_rows, entity.getRows(),
                __ID_cols, entity.getCols(),
                0, 0L,
                0, 0,
                0, 0,
                0, 0,
                0, 0.0F,
                0, 0.0);

        entity.setId(id);
        return id;

    }
}
