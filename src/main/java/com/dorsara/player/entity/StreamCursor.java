/*
 * Writes Stream entities into the ObjectBox store. The store opens cursors through the nested
 * Factory, which Stream_ exposes. put sends each field as a pair of property id and value over
 * three chained native calls, using ids copied from Stream_'s Property fields, and stores the id
 * returned by the last call back on the entity.
 */
package com.dorsara.player.entity;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class StreamCursor extends Cursor<Stream> {
    static final class Factory implements CursorFactory<Stream> {
        @Override
        public Cursor<Stream> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new StreamCursor(tx, cursor, boxStore);
        }
    }

    private static final Stream_.StreamIdGetter ID_GETTER = Stream_.__ID_GETTER;

    /**
     * Cached at class load so each put can pass the schema id that tells the store which field a
     * value fills.
     */
    private static final int __ID_name = Stream_.name.id;
    private static final int __ID_uri = Stream_.uri.id;
    private static final int __ID_passphrase = Stream_.passphrase.id;
    private static final int __ID_streamid = Stream_.streamid.id;
    private static final int __ID_drm_license_uri = Stream_.drm_license_uri.id;

    private static final int __ID_mode = Stream_.mode.id;
    private static final int __ID_offset = Stream_.offset.id;
    private static final int __ID_buffering = Stream_.buffering.id;
    private static final int __ID_bitrate = Stream_.bitrate.id;
    private static final int __ID_type = Stream_.type.id;
    private static final int __ID_pbkeylen = Stream_.pbkeylen.id;
    private static final int __ID_latency = Stream_.latency.id;
    private static final int __ID_maxbw = Stream_.maxbw.id;
    private static final int __ID_srt_mode = Stream_.srt_mode.id;
    private static final int __ID_drm_scheme = Stream_.drm_scheme.id;
    private static final int __ID_steady_enabled = Stream_.steady_enabled.id;
    private static final int __ID_steady_unsupported = Stream_.steady_unsupported.id;

    public StreamCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Stream_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(Stream entity) {
        return ID_GETTER.getId(entity);
    }

    // Writes the entity in three chunks: strings first, then the remaining string and numbers, then the rest with the id.
    @Override
    public long put(Stream entity) {
        String name = entity.getName();
        // A null string is sent with id 0 instead of its property id, the same marker used for the
        // unused slots below, so no value is given for that field.
        int __id1 = name != null ? __ID_name : 0;
        String uri = entity.getUri();
        int __id2 = uri != null ? __ID_uri : 0;
        String passphrase = entity.getPassphrase();
        int __id3 = passphrase != null ? __ID_passphrase : 0;
        String streamid = entity.getStreamid();
        int __id4 = streamid != null ? __ID_streamid : 0;

        // Opens the multi-call write; the id argument is 0 here, and the real entity id is given
        // only in the final call.
        collect400000(cursor, 0, PUT_FLAG_FIRST,
                __id1, name, __id2, uri, __id3, passphrase, __id4, streamid);

        String drm_license_uri = entity.getDrm_license_uri();
        int __id5 = drm_license_uri != null ? __ID_drm_license_uri : 0;

        // With no flag, this middle call adds the last string and the first six ints, and pads
        // three string slots and two number pairs with zeros.
        collect313311(cursor, 0, 0,
                __id5, drm_license_uri, 0, null, 0, null, 0, null,
                __ID_mode, entity.getMode(),
                __ID_offset, entity.getOffset(),
                __ID_buffering, entity.getBuffering(),
                __ID_bitrate, entity.getBitrate(),
                __ID_type, entity.getType(),
                __ID_pbkeylen, entity.getPbkeylen(),
                0, 0,
                0, 0
        );

        // The booleans travel as 1 or 0 in number slots; the returned id is the one the row was
        // written under.
        long id = collect313311(cursor, entity.getId(), PUT_FLAG_COMPLETE,
                0, null, 0, null, 0, null, 0, null,
                __ID_latency, entity.getLatency(),
                __ID_maxbw, entity.getMaxbw(),
                __ID_srt_mode, entity.getSrt_mode(),
                __ID_drm_scheme, entity.getDrm_scheme(),
                __ID_steady_enabled, entity.getSteady_enabled() ? 1 : 0,
                __ID_steady_unsupported, entity.getSteady_unsupported() ? 1 : 0,
                0, 0,
                0, 0);

        // Keeping the id on the entity makes later getId calls report the stored row.
        entity.setId(id);
        return id;

    }
}
