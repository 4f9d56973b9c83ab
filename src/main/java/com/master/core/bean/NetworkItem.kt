/*
 * Describes one network entry within a group named by gId, plus a Room DAO that reads a group's
 * entries by rank and writes batches.
 */
package com.master.core.bean

import androidx.room.Ignore
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

class NetworkItem {
    var gId = 0L
    var iId = 0L
    var iName: String? = null
    var iRank = 0

    /**
     * Room skips this field, so rows loaded by the DAO carry no IP list.
     */
    @Ignore
    var ipList: List<String>? = null
    var iconName: String = ""
    @androidx.room.Dao
    interface Dao {
        @Query("SELECT * FROM NetworkItem where gId = :gId order by iRank desc")
        fun queryAll(gId:Long): List<NetworkItem>?

        @Query("SELECT * FROM NetworkItem where iId = :id ")
        fun queryById(id:Long): NetworkItem

        @Insert(onConflict = OnConflictStrategy.REPLACE)
        fun saveALL(items:List<NetworkItem>)
    }

}
