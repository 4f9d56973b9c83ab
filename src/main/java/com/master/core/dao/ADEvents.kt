/*
 * Keeps per-type ad show and click counters in the Room table ad_event. The companion helpers look
 * up the row for a type and event kind through MainDao.adDao. If no row exists they create one
 * with count 1, otherwise they increment it, and then they write it back with REPLACE, so callers
 * only need addShowCount or addClickCount.
 */
package com.master.core.dao

import androidx.room.Dao
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.PrimaryKey
import androidx.room.Query

import com.master.core.log.L

@Entity(tableName = "ad_event")
data class ADEvents(var type: Int, var count: Int, var showType: Int) {
    /**
     * Room primary key; the helpers never set it, so new rows keep 0.
     */
    @PrimaryKey
    var id: Int = 0

    companion object {
        const val EVENT_TYPE_SHOW = 1
        const val EVENT_TYPE_CLICK = 2

        /**
         * Read-modify-write: for type 3, the first call stores count 1, and the next call finds
         * that row and stores 2. The query and the save both run synchronously on the calling
         * thread.
         */
        fun addShowCount(type: Int) {
            var adEvent = MainDao.adDao.queryByType(type, EVENT_TYPE_SHOW)
            if (adEvent == null) {
                adEvent = ADEvents(type, 1, EVENT_TYPE_SHOW)
            } else {
                adEvent.count++
            }
            MainDao.adDao.saveCount(adEvent)
            L.e("AD", "SAVE AD ShowCount type:${type} count:${adEvent.count}")
        }

        /**
         * Mirrors addShowCount but keys the row on EVENT_TYPE_CLICK.
         */
        fun addClickCount(type: Int) {
            var adEvent = MainDao.adDao.queryByType(type, EVENT_TYPE_CLICK)
            if (adEvent == null) {
                adEvent = ADEvents(type, 1, EVENT_TYPE_CLICK)
            } else {
                adEvent.count++
            }
            MainDao.adDao.saveCount(adEvent)
            L.e("AD", "SAVE AD ClickCount type:${type} count:${adEvent.count}")
        }
    }

    @Dao
    interface ADEventDao {
        /**
         * REPLACE overwrites any row with the same primary key instead of failing.
         */
        @Insert(onConflict = OnConflictStrategy.REPLACE)
        fun saveCount(bean: ADEvents)

        @Query("Select * from ad_event where type=:type and showType = :showType")
        fun queryByType(type: Int, showType: Int): ADEvents?

        @Query("Select count(*) from ad_event where showType = :showType")
        fun countAll(showType: Int): Int

        @Query("Delete from ad_event")
        fun clearAll()
    }

    override fun toString(): String {
        return "type = ".plus(type).plus(" count = ").plus(count).plus(" showType:").plus(showType)
    }

    /**
     * Equality ignores id, so two rows with the same type, count and showType compare equal
     * whatever key they hold.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ADEvents) return false
        if (type != other.type) return false
        if (count != other.count) return false
        if (showType != other.showType) return false
        return true
    }

    override fun hashCode(): Int {
        var result = type
        result = 31 * result + count
        result = 31 * result + showType
        return result
    }

}
