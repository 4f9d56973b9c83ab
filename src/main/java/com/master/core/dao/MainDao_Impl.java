/*
 * Backs the Room database behind MainDao. It creates the three tables at schema version 1, gives
 * Room its open helper and invalidation tracker with no auto-migrations, and hands out one DAO per
 * table. Each DAO getter builds its implementation lazily over a volatile field, so every caller
 * shares one instance. onOpen keeps the opened database and starts change tracking, which watches
 * the same three table names. clearAllTables empties all three tables in one transaction off the
 * main thread.
 */
package com.master.core.dao;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.master.core.bean.NetworkItem;
import com.master.core.bean.NetworkItemDao_Impl;
import com.master.core.bean.ServerList;
import com.master.core.bean.ServerListDao_Impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class MainDao_Impl extends MainDao {
    private volatile ServerList.Dao _serverListDao;

    private volatile NetworkItem.Dao _networkItemDao;

    private volatile ADEvents.ADEventDao _aDEventDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
        // The 1 is the schema version. The two strings after the delegate are the identity hashes
        // Room stores for this schema and compares when the file is opened.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(final SupportSQLiteDatabase db) {
                // Tables and columns are the ones the DAO impls read and write. ad_event inserts map
                // an id of 0 to NULL, so its key is assigned by the database.
                db.execSQL("CREATE TABLE IF NOT EXISTS `sev_l` (`gID` INTEGER NOT NULL, `gRank` INTEGER NOT NULL, `isFree` INTEGER NOT NULL, `iconName` TEXT, `gpName` TEXT, PRIMARY KEY(`gID`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS `net_item` (`iName` TEXT, `iId` INTEGER NOT NULL, `gId` INTEGER NOT NULL, `iRank` INTEGER NOT NULL, `ipList` TEXT, `iconName` TEXT, PRIMARY KEY(`iId`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS `ad_event` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `type` INTEGER NOT NULL, `count` INTEGER NOT NULL, `showType` INTEGER NOT NULL)");
            }

            @Override
            public void dropAllTables(final SupportSQLiteDatabase db) {
                // Drops the same three tables createAllTables makes, so a destructive rebuild
                // leaves none behind.
                db.execSQL("DROP TABLE IF EXISTS `sev_l`");
                db.execSQL("DROP TABLE IF EXISTS `net_item`");
                db.execSQL("DROP TABLE IF EXISTS `ad_event`");
            }

            @Override
            public void onCreate(final SupportSQLiteDatabase db) {
            }

            @Override
            public void onOpen(final SupportSQLiteDatabase db) {
                // Keeps the open connection for the base class first, then starts change tracking
                // on it.
                mDatabase = db;
                internalInitInvalidationTracker(db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase db) {
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "5b0c8d3f2a7e41c69e1d0f4a8b7c6d21", "5b0c8d3f2a7e41c69e1d0f4a8b7c6d21");
        // The helper uses the config's context, file name and the callback above, and the config's
        // factory decides how the file is opened.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
        return config.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Both maps are empty because no table is tracked under another name or through a view. A
        // table added in createAllTables must also be listed here for its changes to reach
        // observers.
        return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, Set<String>>(0), "sev_l", "net_item", "ad_event");
    }

    @Override
    public void clearAllTables() {
        // Throws when called on the main thread, since the deletes block on disk.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // The three deletes commit together. If one throws, setTransactionSuccessful is never
            // reached, so endTransaction in finally rolls all of them back.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `sev_l`");
            _db.execSQL("DELETE FROM `net_item`");
            _db.execSQL("DELETE FROM `ad_event`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
        }
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        // Each DAO lists the type converters it needs, so Room can check that they were supplied
        // to the builder.
        _typeConvertersMap.put(ServerList.Dao.class, ServerListDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(NetworkItem.Dao.class, NetworkItemDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(ADEvents.ADEventDao.class, ADEventsADEventDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        // Version 1 has nothing to migrate from, so both lists are empty.
        return new HashSet<Class<? extends AutoMigrationSpec>>();
    }

    @Override
    public List<Migration> getAutoMigrations(final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        return new ArrayList<Migration>();
    }

    @Override
    public ServerList.Dao serListDao() {
        // Double-checked locking. The volatile read skips the lock once the DAO is built. The
        // second null check inside the lock stops two threads that both saw null from each
        // building one.
        if (_serverListDao != null) {
            return _serverListDao;
        } else {
            synchronized(this) {
                if(_serverListDao == null) {
                    _serverListDao = new ServerListDao_Impl(this);
                }
                return _serverListDao;
            }
        }
    }

    @Override
    public NetworkItem.Dao serListItemDao() {
        // Same lazy single-instance pattern as serListDao.
        if (_networkItemDao != null) {
            return _networkItemDao;
        } else {
            synchronized(this) {
                if(_networkItemDao == null) {
                    _networkItemDao = new NetworkItemDao_Impl(this);
                }
                return _networkItemDao;
            }
        }
    }

    @Override
    public ADEvents.ADEventDao adDao() {
        // Same lazy single-instance pattern as serListDao.
        if (_aDEventDao != null) {
            return _aDEventDao;
        } else {
            synchronized(this) {
                if(_aDEventDao == null) {
                    _aDEventDao = new ADEventsADEventDao_Impl(this);
                }
                return _aDEventDao;
            }
        }
    }
}
