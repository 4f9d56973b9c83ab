/*
 * Defines the app's single Room database, which holds ServerList and ADEvents rows, and exposes
 * its DAOs through companion getters. The first getter call builds the database from Core.app, and
 * every later call reuses that instance.
 */
package com.master.core.dao

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

import com.github.shadowsocks.Core
import com.master.core.bean.NetworkItem
import com.master.core.bean.ServerList

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

@Database(
    entities = [ServerList::class, ADEvents::class],
    version = 1,
    exportSchema = true,
    autoMigrations = []
)
@TypeConverters(ListConvert::class)
abstract class MainDao : RoomDatabase() {
    abstract fun serListDao(): ServerList.Dao
    abstract fun serListItemDao(): NetworkItem.Dao
    abstract fun adDao(): ADEvents.ADEventDao
    companion object {
        /**
         * Kotlin's lazy is synchronized by default, so concurrent first calls build only one
         * database.
         */
        private val instance: MainDao by lazy {
            Room.databaseBuilder(
                Core.app,
                MainDao::class.java,
                "main_dao"
            ).allowMainThreadQueries()
                // Each query runs in its own coroutine on the global scope
                .setQueryExecutor {
                    GlobalScope.launch {
                        it.run()
                    }
                }
                .addMigrations(Migration1_2())
                .fallbackToDestructiveMigration().build()
        }
        val serListDao: ServerList.Dao
            get() {
                return instance.serListDao()
            }

        val serListItemDao: NetworkItem.Dao
            get() {
                return instance.serListItemDao()
            }

        val adDao: ADEvents.ADEventDao
            get() {
                return instance.adDao()
            }
    }
    class Migration1_2 : Migration(1, 2) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // Creates ad_event for databases upgraded from version 1 to 2.
            database.execSQL("Create TABLE `ad_event` (type INTEGER NOT NULL PRIMARY KEY DEFAULT 0,count INTEGER NOT NULL DEFAULT 0,showType INTEGER NOT NULL DEFAULT 0)");
        }
    }
}
