/*
 * Lets Room store List<String> columns as one comma-joined string and read them back by splitting
 * on commas, e.g. ["a","b"] becomes "a,b" and back.
 */
package com.master.core.dao

import android.text.TextUtils

import androidx.room.TypeConverter

class ListConvert {
    @TypeConverter
    fun revertData(value: String): List<String>? {
        // Empty text maps to null, so an empty list and a null list both come back as null.
        if (TextUtils.isEmpty(value)) return null
        return value.split(",")
    }

    @TypeConverter
    fun convertData(list: List<String>?): String {
        if (list == null) return ""
        val builder = StringBuilder()
        list.forEachIndexed { index, str ->
            builder.append(str)
            if (index != list.size - 1) {
                builder.append(",")
            }
        }
        return builder.toString()
    }

}
