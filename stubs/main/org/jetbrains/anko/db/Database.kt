// Stand-in for Anko's SQLite helpers (not served by any registry here): only what this app calls.
package org.jetbrains.anko.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper

abstract class ManagedSQLiteOpenHelper(ctx: Context, name: String?, factory: SQLiteDatabase.CursorFactory? = null,
                                       version: Int = 1) : SQLiteOpenHelper(ctx, name, factory, version) {
    private var openUses = 0

    /**
     * Runs [f] on the open database. Calls may nest or overlap across threads; the database is
     * closed when the last running one ends.
     */
    fun <T> use(f: SQLiteDatabase.() -> T): T {
        val db = synchronized(this) { writableDatabase.also { openUses++ } }
        try {
            return db.f()
        } finally {
            synchronized(this) { if (--openUses == 0) close() }
        }
    }
}

class SqlType(private val sql: String) {
    operator fun plus(other: SqlType) = SqlType("$sql ${other.sql}")
    override fun toString() = sql
}

val TEXT = SqlType("TEXT")
val INTEGER = SqlType("INTEGER")
val REAL = SqlType("REAL")
val PRIMARY_KEY = SqlType("PRIMARY KEY")

fun SQLiteDatabase.createTable(tableName: String, ifNotExists: Boolean = false, vararg columns: Pair<String, SqlType>) {
    val ifAbsent = if (ifNotExists) "IF NOT EXISTS " else ""
    execSQL("CREATE TABLE $ifAbsent$tableName (${columns.joinToString { "${it.first} ${it.second}" }})")
}

private fun Array<out Pair<String, Any?>>.toContentValues() = ContentValues().also { values ->
    for ((column, value) in this) when (value) {
        null -> values.putNull(column)
        is String -> values.put(column, value)
        is Int, is Long -> values.put(column, (value as Number).toLong())
        is Float, is Double -> values.put(column, (value as Number).toDouble())
        else -> throw IllegalArgumentException("Unsupported value for $column: $value")
    }
}

/**
 * Turns each `{name}` of [select] into `?` and returns the values to bind, in order. They are bound
 * as text: compared with an INTEGER or REAL column, SQLite converts them back to numbers.
 */
private fun bindNamed(select: String, args: Array<out Pair<String, Any>>): Pair<String, Array<String>> {
    val named = args.toMap()
    val bound = ArrayList<String>()
    val sql = Regex("\\{([^}]+)\\}").replace(select) {
        val name = it.groupValues[1]
        bound.add((named[name] ?: throw IllegalArgumentException("No value for {$name}")).toString())
        "?"
    }
    return sql to bound.toTypedArray()
}

fun SQLiteDatabase.insert(tableName: String, vararg values: Pair<String, Any?>): Long =
        insert(tableName, null, values.toContentValues())

fun SQLiteDatabase.update(tableName: String, vararg values: Pair<String, Any?>) =
        UpdateQueryBuilder(this, tableName, values.toContentValues())

class UpdateQueryBuilder(private val db: SQLiteDatabase, private val tableName: String,
                         private val values: ContentValues) {
    private var where: Pair<String, Array<String>>? = null

    fun whereArgs(select: String, vararg args: Pair<String, Any>): UpdateQueryBuilder {
        where = bindNamed(select, args)
        return this
    }

    fun exec(): Int = db.update(tableName, values, where?.first, where?.second)
}

fun SQLiteDatabase.delete(tableName: String, whereClause: String = "", vararg args: Pair<String, Any>): Int {
    val (sql, bound) = bindNamed(whereClause, args)
    return delete(tableName, sql.ifEmpty { null }, bound)
}

fun SQLiteDatabase.select(tableName: String, vararg columns: String) = SelectQueryBuilder(this, tableName, columns)

class SelectQueryBuilder(private val db: SQLiteDatabase, private val tableName: String,
                         private val columns: Array<out String>) {
    private var selection: String? = null
    private var selectionArgs: Array<String>? = null

    fun whereArgs(select: String, vararg args: Pair<String, Any>): SelectQueryBuilder {
        bindNamed(select, args).let { selection = it.first; selectionArgs = it.second }
        return this
    }

    fun whereSimple(select: String, vararg args: String): SelectQueryBuilder {
        selection = select
        selectionArgs = arrayOf(*args)
        return this
    }

    /** Runs the query, hands the cursor to [f] and closes it afterwards. */
    fun <T> exec(f: Cursor.() -> T): T {
        val projection = if (columns.isEmpty()) null else arrayOf(*columns)
        return db.query(tableName, projection, selection, selectionArgs, null, null, null).use { it.f() }
    }
}

interface RowParser<out T> {
    fun parseRow(columns: Array<Any?>): T
}

/** The current row as SQLite holds it: Long, Double, String, ByteArray or null. */
private fun Cursor.readRow(): Array<Any?> = Array(columnCount) { i ->
    when (getType(i)) {
        Cursor.FIELD_TYPE_INTEGER -> getLong(i)
        Cursor.FIELD_TYPE_FLOAT -> getDouble(i)
        Cursor.FIELD_TYPE_STRING -> getString(i)
        Cursor.FIELD_TYPE_BLOB -> getBlob(i)
        else -> null
    }
}

/** Every row from the first one, whatever the cursor's position; the cursor is left after the last. */
fun <T> Cursor.parseList(parser: RowParser<T>): List<T> {
    val list = ArrayList<T>(count)
    moveToPosition(-1)
    while (moveToNext()) list.add(parser.parseRow(readRow()))
    return list
}

fun <T> Cursor.parseSingle(parser: RowParser<T>): T {
    if (count != 1) throw SQLiteException("parseSingle: $count rows where exactly one was expected")
    moveToFirst()
    return parser.parseRow(readRow())
}

/**
 * The lambda's typed parameters take the values as read: its generated bridge unboxes through
 * Number, so a Long reaches an Int parameter and a Double a Float one.
 */
@Suppress("UNCHECKED_CAST")
fun <T1, T2, T3, T4, T5, R> rowParser(parser: (T1, T2, T3, T4, T5) -> R): RowParser<R> = object : RowParser<R> {
    override fun parseRow(columns: Array<Any?>): R {
        if (columns.size != 5) throw SQLiteException("rowParser: ${columns.size} columns where 5 were expected")
        return parser(columns[0] as T1, columns[1] as T2, columns[2] as T3, columns[3] as T4, columns[4] as T5)
    }
}

val stringParser: RowParser<String> = object : RowParser<String> {
    override fun parseRow(columns: Array<Any?>): String {
        if (columns.size != 1) throw SQLiteException("stringParser: ${columns.size} columns where 1 was expected")
        return columns[0] as String
    }
}
