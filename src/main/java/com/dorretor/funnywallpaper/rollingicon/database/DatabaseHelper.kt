/*
 * Opens the SQLite file "rolling_icon.db" through Anko's managed helper and keeps one shared
 * helper per process. getInstance builds the helper from the application context on its first call
 * and returns the same object afterwards. onCreate creates TABLE_ICON, with one row per icon keyed
 * by text ICON_ID, and keeps the database it was given. onUpgrade is empty.
 */
package com.dorretor.funnywallpaper.rollingicon.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import org.jetbrains.anko.db.INTEGER
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper
import org.jetbrains.anko.db.PRIMARY_KEY
import org.jetbrains.anko.db.REAL
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.createTable

class DatabaseHelper(context: Context):
        ManagedSQLiteOpenHelper(context, "rolling_icon.db") {

    companion object {
        private var instance: DatabaseHelper? = null

        /**
         * Holding the application context keeps the shared helper from holding on to an Activity.
         */
        fun getInstance(context: Context): DatabaseHelper {
            if (instance == null) {
                instance = DatabaseHelper(context.applicationContext)
            }
            Log.e("UUID", "db: $instance")
            return instance!!
        }

        const val TABLE_ICON     = "TABLE_ICON"
        const val ICON_ID         = "ICON_ID"
        const val ICON_NAME       = "ICON_NAME"
        const val ICON_URI        = "ICON_URI"
        const val ICON_TYPE       = "ICON_TYPE"
        const val ICON_SIZE       = "ICON_SIZE"
    }

    /**
     * Null until onCreate runs, and onCreate runs only when the database file is first created.
     */
    var database : SQLiteDatabase? = null

    override fun onCreate(db: SQLiteDatabase?) {
        this.database = db
        // true adds IF NOT EXISTS, so a table that already exists is left as it is.
        db!!.createTable(TABLE_ICON, true,
                ICON_ID to TEXT + PRIMARY_KEY,
                ICON_NAME to TEXT,
                ICON_URI to TEXT,
                ICON_TYPE to INTEGER,
                ICON_SIZE to REAL)
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
    }
}
