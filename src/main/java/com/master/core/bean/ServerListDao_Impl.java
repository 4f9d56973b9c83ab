/*
 * Stores ServerList rows in the `sev_l` table, replaces them in bulk, wipes them, and lists them
 * by rank. saveAll inserts a whole list inside one transaction with INSERT OR REPLACE. deleteAll
 * empties the table through a shared prepared statement. queryALL reads every row and builds each
 * ServerList through its five-argument constructor. No query filters rows, so callers always work
 * with the full table.
 */
package com.master.core.bean;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ServerListDao_Impl implements ServerList.Dao {
    private final RoomDatabase __db;

    // Holds the compiled INSERT OR REPLACE and binds the five columns in the order listed in its
    // SQL.
    private final EntityInsertionAdapter<ServerList> __insertionAdapterOfServerList;

    // Shares one compiled DELETE between calls; each use must pair acquire with release.
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public ServerListDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfServerList = new EntityInsertionAdapter<ServerList>(__db) {
            @Override
            public String createQuery() {
                // A row that conflicts with an existing key is replaced rather than rejected, so
                // re-saving the same server overwrites its rank, flag and names.
                return "INSERT OR REPLACE INTO `sev_l` (`gID`,`gRank`,`isFree`,`iconName`,`gpName`) VALUES (?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ServerList value) {
                stmt.bindLong(1, value.getGID());
                stmt.bindLong(2, value.getGRank());
                // isFree is bound as an integer value and read back with getInt in queryALL, so it
                // is stored as a number, not a boolean.
                stmt.bindLong(3, value.isFree());
                // The two string columns may be null and are then bound as SQL NULL.
                if (value.getIconName() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getIconName());
                }
                if (value.getGpName() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getGpName());
                }
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM sev_l";
                return _query;
            }
        };
    }

    @Override
    public void saveAll(final List<ServerList> list) {
        // All rows go in one transaction; an exception during any insert skips
        // setTransactionSuccessful and rolls the whole batch back.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfServerList.insert(list);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        __db.assertNotSuspendingTransaction();
        // The statement is taken before the transaction starts and released after it ends, inside
        // finally, so it returns to the shared slot even if the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
            // With no WHERE clause this removes every row in the table.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    @Override
    public List<ServerList> queryALL() {
        // Rows come back descending by gRank; ties have no defined order.
        final String _sql = "SELECT * FROM sev_l ORDER BY `gRank` DESC";
        // The query has no placeholders, so the pooled statement is acquired with zero arguments.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // If any named column is absent, getColumnIndexOrThrow throws before any row is read.
            final int _cursorIndexOfGID = CursorUtil.getColumnIndexOrThrow(_cursor, "gID");
            final int _cursorIndexOfGRank = CursorUtil.getColumnIndexOrThrow(_cursor, "gRank");
            final int _cursorIndexOfIsFree = CursorUtil.getColumnIndexOrThrow(_cursor, "isFree");
            final int _cursorIndexOfIconName = CursorUtil.getColumnIndexOrThrow(_cursor, "iconName");
            final int _cursorIndexOfGpName = CursorUtil.getColumnIndexOrThrow(_cursor, "gpName");
            final List<ServerList> _result = new ArrayList<ServerList>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final ServerList _item;
                final long _tmpGID;
                _tmpGID = _cursor.getLong(_cursorIndexOfGID);
                final int _tmpGRank;
                _tmpGRank = _cursor.getInt(_cursorIndexOfGRank);
                final int _tmpIsFree;
                _tmpIsFree = _cursor.getInt(_cursorIndexOfIsFree);
                final String _tmpIconName;
                if (_cursor.isNull(_cursorIndexOfIconName)) {
                    _tmpIconName = null;
                } else {
                    _tmpIconName = _cursor.getString(_cursorIndexOfIconName);
                }
                final String _tmpGpName;
                if (_cursor.isNull(_cursorIndexOfGpName)) {
                    _tmpGpName = null;
                } else {
                    _tmpGpName = _cursor.getString(_cursorIndexOfGpName);
                }
                // Unlike setter-based mapping, each row is built in one constructor call, so this
                // argument order must match ServerList's constructor.
                _item = new ServerList(_tmpGID,_tmpGRank,_tmpIsFree,_tmpIconName,_tmpGpName);
                _result.add(_item);
            }
            // An empty table yields an empty list, not null.
            return _result;
        } finally {
            // The cursor is closed and the statement released whether or not mapping succeeds.
            _cursor.close();
            _statement.release();
        }
    }

    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
