/*
 * Writes Stream objects into the ObjectBox store. Factory creates one cursor per transaction. put
 * spreads the entity's properties over three native collect calls, the first flagged
 * PUT_FLAG_FIRST and the last PUT_FLAG_COMPLETE. The last call returns the stored id, which is
 * written back into the entity. Property ids are read from the Stream_ model once, when the class
 * loads.
 */
package com.dorsara.player;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

public final class StreamCursor extends Cursor<Stream> {
    @Internal
    static final class Factory implements CursorFactory<Stream> {
        @Override
        public Cursor<Stream> createCursor(Transaction tx, long cursor, BoxStore boxStoreForEntities) {
            return new StreamCursor(tx, cursor, boxStoreForEntities);
        }
    }

    @Internal
    private static final Stream_.StreamIdGetter ID_GETTER = Stream_.__ID_GETTER;


    /**
     * Cached property ids from the Stream_ model. Passing 0 instead of one of these makes a
     * collect call skip that slot.
     */
    @Internal
    private final static int __ID_name = Stream_.name.id;
    @Internal
    private final static int __ID_uri = Stream_.uri.id;
    @Internal
    private final static int __ID_mode = Stream_.mode.id;
    @Internal
    private final static int __ID_offset = Stream_.offset.id;
    @Internal
    private final static int __ID_buffering = Stream_.buffering.id;
    @Internal
    private final static int __ID_bitrate = Stream_.bitrate.id;
    @Internal
    private final static int __ID_type = Stream_.type.id;
    @Internal
    private final static int __ID_steady_enabled = Stream_.steady_enabled.id;
    @Internal
    private final static int __ID_steady_unsupported = Stream_.steady_unsupported.id;
    @Internal
    private final static int __ID_passphrase = Stream_.passphrase.id;
    @Internal
    private final static int __ID_pbkeylen = Stream_.pbkeylen.id;
    @Internal
    private final static int __ID_latency = Stream_.latency.id;
    @Internal
    private final static int __ID_maxbw = Stream_.maxbw.id;
    @Internal
    private final static int __ID_streamid = Stream_.streamid.id;
    @Internal
    private final static int __ID_srt_mode = Stream_.srt_mode.id;
    @Internal
    private final static int __ID_drm_scheme = Stream_.drm_scheme.id;
    @Internal
    private final static int __ID_drm_license_uri = Stream_.drm_license_uri.id;

    public StreamCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Stream_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(Stream entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public long put(Stream entity) {
        String name = entity.name;
        // A null string passes property id 0, so that property is skipped rather than written.
        int __id_name = name != null ? __ID_name : 0;
        String uri = entity.uri;
        int __id_uri = uri != null ? __ID_uri : 0;
        String passphrase = entity.passphrase;
        int __id_passphrase = passphrase != null ? __ID_passphrase : 0;
        String streamid = entity.streamid;
        int __id_streamid = streamid != null ? __ID_streamid : 0;
        // The first call opens the put and carries name, uri, passphrase and streamid. Its id
        // argument is 0 because the object id is only supplied on the final call.
        collect400000(cursor, 0, PUT_FLAG_FIRST,
                __id_name, name, __id_uri, uri, __id_passphrase, passphrase, __id_streamid, streamid);

        String drm_license_uri = entity.drm_license_uri;
        int __id_drm_license_uri = drm_license_uri != null ? __ID_drm_license_uri : 0;
        // The middle call adds drm_license_uri and six int properties; unused string and number
        // slots are padded with 0 and null.
        collect313311(cursor, 0, 0,
                __id_drm_license_uri, drm_license_uri, 0, null, 0, null, 0, null,
                __ID_mode, entity.mode, __ID_offset, entity.offset,
                __ID_buffering, entity.buffering, __ID_bitrate, entity.bitrate,
                __ID_type, entity.type, __ID_pbkeylen, entity.pbkeylen,
                0, 0, 0, 0);

        // The closing call passes entity.id, which is 0 for a new object so the store assigns one.
        // It also carries the last four ints and both booleans, encoded as 1 or 0.
        long __insertedId = collect313311(cursor, entity.id, PUT_FLAG_COMPLETE,
                0, null, 0, null, 0, null, 0, null,
                __ID_latency, entity.latency, __ID_maxbw, entity.maxbw,
                __ID_srt_mode, entity.srt_mode, __ID_drm_scheme, entity.drm_scheme,
                __ID_steady_enabled, entity.steady_enabled ? 1 : 0,
                __ID_steady_unsupported, entity.steady_unsupported ? 1 : 0,
                0, 0, 0, 0);
        // Writing the id back lets a later put of the same object update its record instead of
        // inserting another.
        entity.id = __insertedId;
        return __insertedId;
    }
}
