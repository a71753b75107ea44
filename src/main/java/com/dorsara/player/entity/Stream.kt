/*
 * Room entity for the stream table, where each row holds one stream's name, URI, playback
 * settings, SRT settings and DRM settings as separate columns. Every field is a var, so a loaded
 * row can be edited in place and written back. The title property gives list views a non-null name
 * without changing the stored value.
 */
package com.dorsara.player.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

/**
 * With autoGenerate on a Long key, inserting a Stream whose id is 0 lets Room assign the next key.
 * A nonzero id is stored as given, so an existing row keeps its key.
 */
@Entity(tableName = "stream")
data class Stream(
        @PrimaryKey(autoGenerate = true)
        @ColumnInfo(name = "id")
        var id: Long = 0L,
        @ColumnInfo(name = "name")
        var name: String? = null,
        @ColumnInfo(name = "uri")
        var uri: String? = null,
        @ColumnInfo(name = "mode")
        var mode: Int = 0,
        @ColumnInfo(name = "offset")
        var offset: Int = 0,
        @ColumnInfo(name = "buffering")
        var buffering: Int = 0,
        @ColumnInfo(name = "bitrate")
        var bitrate: Int = 0,
        @ColumnInfo(name = "type")
        var type: Int = 0,
        @ColumnInfo(name = "steady_enabled")
        var steady_enabled: Boolean = false,
        @ColumnInfo(name = "steady_unsupported")
        var steady_unsupported: Boolean = false,
        @ColumnInfo(name = "passphrase")
        var passphrase: String? = null,
        @ColumnInfo(name = "pbkeylen")
        var pbkeylen: Int = 0,
        @ColumnInfo(name = "latency")
        var latency: Int = 0,
        @ColumnInfo(name = "maxbw")
        var maxbw: Int = 0,
        @ColumnInfo(name = "streamid")
        var streamid: String? = null,
        @ColumnInfo(name = "srt_mode")
        var srt_mode: Int = 0,
        @ColumnInfo(name = "drm_scheme")
        var drm_scheme: Int = 0,
        @ColumnInfo(name = "drm_license_uri")
        var drm_license_uri: String? = null
) {
    /**
     * The name shown on the list; a stream without one shows an empty title.
     */
    val title: String
        get() = name ?: ""

    companion object {
        /**
         * This equals id's default, so a stream whose id still equals this value has not been
         * inserted yet.
         */
        const val NEW_STREAM_ID = 0L
    }

    @Ignore
    override fun toString(): String {
        // This spells out every column in declaration order. The derived title is left out because
        // it only mirrors name.
        return "Stream(id=$id, name=$name, uri=$uri, mode=$mode, offset=$offset," +
                " buffering=$buffering, bitrate=$bitrate, type=$type, steady_enabled=$steady_enabled," +
                " steady_unsupported=$steady_unsupported, passphrase=$passphrase, pbkeylen=$pbkeylen," +
                " latency=$latency, maxbw=$maxbw, streamid=$streamid, srt_mode=$srt_mode," +
                " drm_scheme=$drm_scheme, drm_license_uri=$drm_license_uri)"
    }
}
