/*
 * Persists NetworkItem rows in the `net_item` table and reads them back, either all rows for one
 * gId or a single row by iId. Writes go through one insertion adapter that holds a compiled INSERT
 * OR REPLACE and binds the six columns in a fixed order. Both reads map cursor columns back onto a
 * new NetworkItem through its setters. The `ipList` column holds a list of strings stored as one
 * string. The same ListConvert instance turns the list into that string on write and back into a
 * list on read, so the two directions must stay in step.
 */
package com.master.core.bean;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.master.core.dao.ListConvert;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class NetworkItemDao_Impl implements NetworkItem.Dao {
    // Every method first runs Room's check against blocking calls during a suspending transaction,
    // then uses this database for its transaction or query.
    private final RoomDatabase __db;

    // Built once in the constructor and reused by every saveALL call; it supplies the SQL and
    // binds each entity's fields.
    private final EntityInsertionAdapter<NetworkItem> __insertionAdapterOfNetworkItem;

    // One converter serves both bind and the two read methods, so a list written by convertData
    // must be readable by revertData.
    private final ListConvert __listConvert = new ListConvert();

    public NetworkItemDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfNetworkItem = new EntityInsertionAdapter<NetworkItem>(__db) {
            @Override
            public String createQuery() {
                // OR REPLACE means a row that conflicts with an existing key is removed and the
                // new one written, so saving an item again overwrites it instead of failing.
                return "INSERT OR REPLACE INTO `net_item` (`iName`,`iId`,`gId`,`iRank`,`ipList`,`iconName`) VALUES (?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, NetworkItem value) {
                // Placeholder indexes are 1-based and follow the column order in the INSERT above;
                // nullable strings are bound as SQL NULL rather than passed to bindString.
                if (value.getIName() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getIName());
                }
                // The id, group id and rank are primitives, so they are bound directly with no
                // null check.
                stmt.bindLong(2, value.getIId());
                stmt.bindLong(3, value.getGId());
                stmt.bindLong(4, value.getIRank());
                final String _tmp;
                // The whole ipList becomes a single string for column 5; if the converter returns
                // null, the column is written as NULL.
                _tmp = __listConvert.convertData(value.getIpList());
                if (_tmp == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, _tmp);
                }
                if (value.getIconName() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getIconName());
                }
            }
        };
    }

    @Override
    public void saveALL(final List<NetworkItem> list) {
        __db.assertNotSuspendingTransaction();
        // The entire list is inserted inside one transaction. If any row throws,
        // setTransactionSuccessful is skipped and endTransaction rolls back every row. An empty
        // list commits with nothing written.
        __db.beginTransaction();
        try {
            __insertionAdapterOfNetworkItem.insert(list);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public List<NetworkItem> queryAll(final long gid) {
        // Only rows of the given group are returned, highest iRank first; rows with equal rank
        // come back in no defined order.
        final String _sql = "SELECT * FROM net_item where gId =? ORDER BY `iRank` DESC";
        // The statement comes from Room's pool sized for one argument and must be released in the
        // finally block below.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, gid);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Column positions are looked up once by name before the loop; getColumnIndexOrThrow
            // throws if the table lacks any of these columns.
            final int _cursorIndexOfIName = CursorUtil.getColumnIndexOrThrow(_cursor, "iName");
            final int _cursorIndexOfIId = CursorUtil.getColumnIndexOrThrow(_cursor, "iId");
            final int _cursorIndexOfGId = CursorUtil.getColumnIndexOrThrow(_cursor, "gId");
            final int _cursorIndexOfIRank = CursorUtil.getColumnIndexOrThrow(_cursor, "iRank");
            final int _cursorIndexOfIpList = CursorUtil.getColumnIndexOrThrow(_cursor, "ipList");
            final int _cursorIndexOfIconName = CursorUtil.getColumnIndexOrThrow(_cursor, "iconName");
            // The list is sized from the row count up front; with no matching rows it stays empty.
            final List<NetworkItem> _result = new ArrayList<NetworkItem>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final NetworkItem _item;
                _item = new NetworkItem();
                final String _tmpIName;
                if (_cursor.isNull(_cursorIndexOfIName)) {
                    _tmpIName = null;
                } else {
                    _tmpIName = _cursor.getString(_cursorIndexOfIName);
                }
                _item.setIName(_tmpIName);
                final long _tmpIId;
                _tmpIId = _cursor.getLong(_cursorIndexOfIId);
                _item.setIId(_tmpIId);
                final long _tmpGId;
                _tmpGId = _cursor.getLong(_cursorIndexOfGId);
                _item.setGId(_tmpGId);
                final int _tmpIRank;
                _tmpIRank = _cursor.getInt(_cursorIndexOfIRank);
                _item.setIRank(_tmpIRank);
                final List<String> _tmpIpList;
                final String _tmp;
                if (_cursor.isNull(_cursorIndexOfIpList)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getString(_cursorIndexOfIpList);
                }
                // When the column is NULL, revertData is handed null, and whatever it returns for
                // that is what the item gets.
                _tmpIpList = __listConvert.revertData(_tmp);
                _item.setIpList(_tmpIpList);
                final String _tmpIconName;
                if (_cursor.isNull(_cursorIndexOfIconName)) {
                    _tmpIconName = null;
                } else {
                    _tmpIconName = _cursor.getString(_cursorIndexOfIconName);
                }
                _item.setIconName(_tmpIconName);
                _result.add(_item);
            }
            // The caller always gets a list, possibly empty, never null.
            return _result;
        } finally {
            // Closing the cursor and returning the statement to the pool happen even if mapping a
            // row throws.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public NetworkItem queryById(final long nid) {
        // Matching is by iId; if several rows matched, only the first the cursor yields is read.
        final String _sql = "SELECT * FROM net_item where iId =?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, nid);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfIName = CursorUtil.getColumnIndexOrThrow(_cursor, "iName");
            final int _cursorIndexOfIId = CursorUtil.getColumnIndexOrThrow(_cursor, "iId");
            final int _cursorIndexOfGId = CursorUtil.getColumnIndexOrThrow(_cursor, "gId");
            final int _cursorIndexOfIRank = CursorUtil.getColumnIndexOrThrow(_cursor, "iRank");
            final int _cursorIndexOfIpList = CursorUtil.getColumnIndexOrThrow(_cursor, "ipList");
            final int _cursorIndexOfIconName = CursorUtil.getColumnIndexOrThrow(_cursor, "iconName");
            final NetworkItem _result;
            // moveToFirst is false when no row has this iId, and the method then returns null, so
            // callers must handle a missing item.
            if(_cursor.moveToFirst()) {
                _result = new NetworkItem();
                final String _tmpIName;
                if (_cursor.isNull(_cursorIndexOfIName)) {
                    _tmpIName = null;
                } else {
                    _tmpIName = _cursor.getString(_cursorIndexOfIName);
                }
                _result.setIName(_tmpIName);
                final long _tmpIId;
                _tmpIId = _cursor.getLong(_cursorIndexOfIId);
                _result.setIId(_tmpIId);
                final long _tmpGId;
                _tmpGId = _cursor.getLong(_cursorIndexOfGId);
                _result.setGId(_tmpGId);
                final int _tmpIRank;
                _tmpIRank = _cursor.getInt(_cursorIndexOfIRank);
                _result.setIRank(_tmpIRank);
                final List<String> _tmpIpList;
                final String _tmp;
                if (_cursor.isNull(_cursorIndexOfIpList)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getString(_cursorIndexOfIpList);
                }
                _tmpIpList = __listConvert.revertData(_tmp);
                _result.setIpList(_tmpIpList);
                final String _tmpIconName;
                if (_cursor.isNull(_cursorIndexOfIconName)) {
                    _tmpIconName = null;
                } else {
                    _tmpIconName = _cursor.getString(_cursorIndexOfIconName);
                }
                _result.setIconName(_tmpIconName);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    // Returns an empty list; ListConvert is not supplied from outside but created directly in the
    // field above.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
