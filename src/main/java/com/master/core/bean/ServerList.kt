/*
 * Stores server groups in a Room table, with a DAO that lists groups by descending gRank,
 * bulk-saves with replacement and clears the table.
 */
package com.master.core.bean

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.PrimaryKey
import androidx.room.Query

/**
 * autoGenerate is false, so callers must set gID, and saving an existing gID replaces that row.
 */
@Entity
data class ServerList(@PrimaryKey(autoGenerate = false)
                      var gID: Long = 0,
                      @ColumnInfo
                      var gRank: Int,
                      @ColumnInfo
                      var isFree:Int,
                      @ColumnInfo
                      var iconName: String = "",
                      var gpName:String? = null) {

    /**
     * Not a column, so each group's NetworkItem rows must be loaded separately, for example by
     * gID.
     */
    @Ignore
    var itemList: List<NetworkItem>? = null

    @androidx.room.Dao
    interface Dao {
        @Query("SELECT * FROM ServerList order by gRank desc")
        fun queryALL(): List<ServerList>?

        @Insert(onConflict = OnConflictStrategy.REPLACE)
        fun saveAll(items:List<ServerList>)

        @Query("Delete FROM ServerList")
        fun deleteAll()

    }

    fun save() {

    }
}
