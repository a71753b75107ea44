/*
 * Room entity for the stream_group table: a named group with rows and cols counts, both defaulting
 * to 2, and its stream ids packed into a single nullable text column.
 */
package com.dorsara.player.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "stream_group")
data class StreamGroup(
        @PrimaryKey(autoGenerate = true)
        @ColumnInfo(name = "id")
        var id: Long = 0L,
        @ColumnInfo(name = "name")
        var name: String? = null,
        @ColumnInfo(name = "rows")
        var rows: Int = 2,
        @ColumnInfo(name = "cols")
        var cols: Int = 2,
        @ColumnInfo(name = "stream_ids")
        var streamIds: String? = null
)
