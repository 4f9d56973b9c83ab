/*
 * Keeps counters in the `ad_event` table, keyed in queries by type and showType. saveCount writes
 * one ADEvents row with INSERT OR REPLACE in a transaction. queryByType fetches the first row for
 * a type and showType pair, or null. countAll adds up the count column across all rows with one
 * showType. clearAll deletes every row through a reusable prepared statement.
 */
package com.master.core.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ADEventsADEventDao_Impl implements ADEvents.ADEventDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<ADEvents> __insertionAdapterOfADEvents;

    // One compiled DELETE reused by clearAll; each use must pair acquire with release.
    private final SharedSQLiteStatement __preparedStmtOfClearAll;

    public ADEventsADEventDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfADEvents = new EntityInsertionAdapter<ADEvents>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL, so an object whose id was never set is
                // written without an id value; any other id is written as is and can replace an
                // existing row.
                return "INSERT OR REPLACE INTO `ad_event` (`type`,`count`,`showType`,`id`) VALUES (?,?,?,nullif(?, 0))";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ADEvents value) {
                stmt.bindLong(1, value.getType());
                stmt.bindLong(2, value.getCount());
                stmt.bindLong(3, value.getShowType());
                // The id goes to the fourth placeholder, the one wrapped in nullif above.
                stmt.bindLong(4, value.getId());
            }
        };
        this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM `ad_event`";
                return _query;
            }
        };
    }

    @Override
    public void saveCount(final ADEvents counter) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // A single object is written inside its own transaction; a failure skips
            // setTransactionSuccessful and the insert is rolled back.
            __insertionAdapterOfADEvents.insert(counter);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void clearAll() {
        __db.assertNotSuspendingTransaction();
        // Acquired before the transaction and released in finally after it ends, so the shared
        // statement is returned even if the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearAll.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfClearAll.release(_stmt);
        }
    }

    @Override
    public ADEvents queryByType(final int type, final int showType) {
        // Both filters must match; if several rows share the pair, only the first the cursor
        // yields is returned.
        final String _sql = "SELECT * FROM `ad_event` WHERE type =? and showType =?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, type);
        _argIndex = 2;
        _statement.bindLong(_argIndex, showType);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "count");
            final int _cursorIndexOfShowType = CursorUtil.getColumnIndexOrThrow(_cursor, "showType");
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final ADEvents _result;
            if(_cursor.moveToFirst()) {
                final int _tmpType;
                _tmpType = _cursor.getInt(_cursorIndexOfType);
                final int _tmpCount;
                _tmpCount = _cursor.getInt(_cursorIndexOfCount);
                final int _tmpShowType;
                _tmpShowType = _cursor.getInt(_cursorIndexOfShowType);
                // The constructor takes only type, count and showType; id is set afterwards, so a
                // read-then-save round trip keeps the row's id.
                _result = new ADEvents(_tmpType,_tmpCount,_tmpShowType);
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                _result.setId(_tmpId);
            } else {
                // No row for this pair gives null rather than a zeroed object.
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public int countAll(final int showType) {
        // SUM adds count over matching rows; for example, rows with counts 3 and 4 under showType
        // 1 give 7 for countAll(1).
        final String _sql = "SELECT SUM(count) FROM `ad_event` WHERE showType =? ";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, showType);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _result;
            // An aggregate query still returns one row when nothing matches, holding SQL NULL; the
            // else branch only covers a cursor with no rows at all.
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    // Returns an empty list because this DAO uses no type converters.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
