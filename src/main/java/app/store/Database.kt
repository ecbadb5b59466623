/*
 * Wraps one SQLite file at version 1, whose fixed tables are created on first open. Writes go
 * through values(), which stores the whole value as Codec text in data and copies matching map
 * entries into the table's other columns. Reads go through select and cursor, which bind arguments
 * by type and return each column as Long, Double, String, byte array or null; data is decoded back
 * only where a method asks for it. beginTxn opens a transaction and commitTxn marks it successful
 * and closes it.
 */
package app.store

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The app's database: key-value tables (id, data as Codec text, extra columns filled from the
 * value's entries of the same names), plain SQL, and the tables of the PhotoShare rows.
 */
class Database(context: Context) : SQLiteOpenHelper(context, "app.db", null, 1) {
    /**
     * Only dropTable touches it here, removing the dropped table's entry.
     */
    val tables = HashMap<String, TableHandle>()

    /**
     * Runs only when app.db does not exist yet; onUpgrade does nothing, so tables added here later
     * never reach a database already created at version 1.
     */
    override fun onCreate(db: SQLiteDatabase) {
        for (t in arrayOf("settings", "compress_queue", "debug_log", "seq"))
            // The four plain key-value tables: an id with numeric affinity and an untyped data
            // column.
            db.execSQL("Create Table $t (id Numeric Primary Key, data)")
        db.execSQL("Create Table ps_itm (id Numeric Primary Key, ts Integer Default 0, data)")
        db.execSQL("Create Table ps_fldr (id Numeric Primary Key, access_flg Integer Default 0, ts Integer Default 0, data)")
        // Keyed by the pair of folder and item ids, so an item can be in many folders but only
        // once in each.
        db.execSQL("Create Table ps_fldr_itm (fldr_id Numeric, itm_id Numeric, ts Integer Default 0, data, Primary Key (fldr_id, itm_id))")
        db.execSQL("Create Table psd_fldr (id Numeric Primary Key, status Integer Default 0, dnld_flg Integer Default 0, " +
            "upld_flg Integer Default 0, open_ts Integer Default 0, dnld_ts Integer Default 0, upld_ts Integer Default 0, data)")
        db.execSQL("Create Table psd_itm (id Numeric Primary Key, open_ts Integer Default 0, path, data)")
        db.execSQL("Create Table gusr (id Numeric Primary Key, ts Integer Default 0, data, usr_key)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    // ===== Key-value tables =====

    fun createTable(tname: String, extraCols: Array<String>? = null) {
        // A bare column name gets Numeric type, and a name containing a space is taken as its own
        // definition; for example ["ts", "path Text"] gives ", ts Numeric, path Text".
        val cols = extraCols?.joinToString("") { if (' ' in it.trim()) ", $it" else ", $it Numeric" } ?: ""
        // If Not Exists makes a repeated call do nothing, even when extraCols differ from the
        // existing table's columns.
        writableDatabase.execSQL("Create Table If Not Exists $tname (id Numeric Primary Key, data$cols)")
    }

    fun dropTable(tname: String) {
        writableDatabase.execSQL("Drop Table If Exists $tname")
        tables.remove(tname)
    }

    /**
     * Builds the row for add and put: each table column named like a map key gets that entry, so a
     * map {ts: 5} written to ps_itm also sets its ts column; a key whose value is null writes
     * NULL.
     */
    private fun values(tname: String, id: Any, data: Any?): ContentValues {
        val cv = ContentValues()
        bind(cv, "id", id)
        cv.put("data", Codec.encodeText(data))
        if (data is Map<*, *>) {
            for (col in getColList(tname)) {
                if (col != "id" && col != "data" && data.containsKey(col)) bind(cv, col, data[col])
            }
        }
        return cv
    }

    /**
     * Booleans become 1 or 0, and any other object not listed becomes its toString text.
     */
    private fun bind(cv: ContentValues, col: String, value: Any?) {
        when (value) {
            null -> cv.putNull(col)
            is Int -> cv.put(col, value)
            is Long -> cv.put(col, value)
            is Double -> cv.put(col, value)
            is Boolean -> cv.put(col, if (value) 1 else 0)
            is ByteArray -> cv.put(col, value)
            else -> cv.put(col, value.toString())
        }
    }

    fun add(tname: String, id: Any, data: Any?) {
        // insertOrThrow fails with an exception when the id already exists.
        writableDatabase.insertOrThrow(tname, null, values(tname, id, data))
    }

    fun put(tname: String, id: Any, data: Any?) {
        // CONFLICT_REPLACE deletes the old row and inserts a new one, so extra columns that the
        // new value lacks fall back to their defaults rather than keeping the old values.
        writableDatabase.insertWithOnConflict(tname, null, values(tname, id, data), SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun get(tname: String, id: Any): Any? {
        // The id is bound by its type, so a number id matches the numeric id column.
        val row = select("Select data From $tname Where id = ?", id)
        return if (row.isEmpty()) null else decode(row[0][0])
    }

    fun exists(tname: String, id: Any): Boolean =
        select("Select 1 From $tname Where id = ?", id).isNotEmpty()

    fun delete(tname: String, id: Any) {
        execute("Delete From $tname Where id = ?", id)
    }

    fun delAll(tname: String) {
        execute("Delete From $tname")
    }

    fun getAll(tname: String): ArrayList<Any?> =
        query("Select data From $tname").mapTo(ArrayList()) { decode(it[0]) }

    fun getAllAsMap(tname: String): HashMap<String, Any?> {
        val map = HashMap<String, Any?>()
        // Keys are the ids as text; an integer id 7, read back as Long, becomes "7".
        for (row in query("Select id, data From $tname")) map[row[0].toString()] = decode(row[1])
        return map
    }

    /** Each row as the list of its columns, with the value decoded. */
    fun getAllRows(tname: String): ArrayList<ArrayList<Any?>> {
        // -1 when the table has no data column; the rows are then returned exactly as read.
        val dataIndex = getColList(tname).indexOf("data")
        return query("Select * From $tname").mapTo(ArrayList()) { row ->
            row.toCollection(ArrayList()).also { if (dataIndex != -1) it[dataIndex] = decode(it[dataIndex]) }
        }
    }

    fun getColList(tname: String): ArrayList<String> =
        query("Pragma table_info($tname)").mapTo(ArrayList()) { it[1] as String }

    /** Each table's name with its column names. */
    fun getMetadata(): HashMap<String, Any> {
        val map = HashMap<String, Any>()
        // Skips the tables that Android and SQLite keep for themselves.
        for (row in query("Select name From sqlite_master Where type = 'table' And name Not Like 'android_%' And name Not Like 'sqlite_%'"))
            map[row[0] as String] = getColList(row[0] as String)
        return map
    }

    /**
     * Only text is decoded; a number, a blob or NULL in data is returned unchanged.
     */
    private fun decode(data: Any?): Any? = if (data is String) Codec.decode(data) else data

    // ===== SQL =====

    /** Rows as arrays of their columns: integers as Long, reals as Double, text as String. */
    fun query(sql: String, args: Array<String>? = null): ArrayList<Array<Any?>> = select(sql, *(args ?: arrayOf()))

    private fun select(sql: String, vararg args: Any?): ArrayList<Array<Any?>> {
        val list = ArrayList<Array<Any?>>()
        // use closes the cursor even when reading a row throws.
        cursor(sql, args).use {
            while (it.moveToNext()) list.add(Array(it.columnCount) { i -> column(it, i) })
        }
        return list
    }

    /** Binds each argument by its type, so that a number id matches an integer id column and a null binds NULL. */
    private fun cursor(sql: String, args: Array<out Any?>): Cursor =
        readableDatabase.rawQueryWithFactory({ _, driver, table, q ->
            args.forEachIndexed { i, arg -> DatabaseUtils.bindObjectToProgram(q, i + 1, arg) }
            // The factory binds the arguments itself, so the selectionArgs passed to
            // rawQueryWithFactory stay null.
            SQLiteCursor(driver, table, q)
        }, sql, null, "")

    /**
     * NULL, and any type not listed, give null.
     */
    private fun column(cursor: Cursor, i: Int): Any? = when (cursor.getType(i)) {
        Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(i)
        Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(i)
        Cursor.FIELD_TYPE_STRING -> cursor.getString(i)
        Cursor.FIELD_TYPE_BLOB -> cursor.getBlob(i)
        else -> null
    }

    fun execute(sql: String, vararg args: Any?) {
        // The args are bound to the ? placeholders in order, on the writable database.
        writableDatabase.execSQL(sql, args)
    }

    /** The first row of the table that matches where, as a list of its columns. */
    fun selectRow(table: String, where: String): ArrayList<Any?>? =
        query("Select * From $table Where $where").firstOrNull()?.toCollection(ArrayList())

    /**
     * Each row as a map from column name to value; when two columns share a name, the later one
     * overwrites the earlier.
     */
    fun retrieve(sql: String, args: Array<String?>): ArrayList<HashMap<String, Any?>> {
        val list = ArrayList<HashMap<String, Any?>>()
        cursor(sql, args).use {
            while (it.moveToNext()) {
                val row = HashMap<String, Any?>()
                for (i in 0 until it.columnCount) row[it.getColumnName(i)] = column(it, i)
                list.add(row)
            }
        }
        return list
    }

    /**
     * Like retrieve, but each row is a list in column order, so columns that share a name stay
     * apart.
     */
    fun retrieveRows(sql: String, args: Array<String?>): ArrayList<ArrayList<Any?>> =
        cursor(sql, args).use {
            val list = ArrayList<ArrayList<Any?>>()
            while (it.moveToNext()) list.add((0 until it.columnCount).mapTo(ArrayList()) { i -> column(it, i) })
            list
        }

    /** Opens a transaction that later calls run in until commitTxn. */
    fun beginTxn() {
        writableDatabase.beginTransaction()
    }

    fun commitTxn() {
        // endTransaction commits only because setTransactionSuccessful ran just before it on the
        // same thread.
        writableDatabase.setTransactionSuccessful()
        writableDatabase.endTransaction()
    }

    /** The next value of a persistent counter per prefix, from 1. */
    @Synchronized
    fun nextId(prefix: String): Int {
        // For a prefix whose seq row holds 4, this returns 5 and stores 5; a prefix never seen
        // before starts at 1. Synchronized keeps the read and the write together only for calls on
        // this object.
        val next = ((get("seq", prefix) as Number?)?.toInt() ?: 0) + 1
        put("seq", prefix, next)
        return next
    }

    // ===== Settings =====

    private val settings = Settings()

    fun settings(): Settings = settings

    /** The key-value table "settings". */
    inner class Settings {
        /**
         * Reads and writes go to the settings table through the outer get and put.
         */
        fun getValue(key: String): Any? = get("settings", key)

        /**
         * A stored value that is not a HashMap throws ClassCastException here; the types of the
         * map's entries are not checked.
         */
        @Suppress("UNCHECKED_CAST")
        fun getMap(key: String): HashMap<String, Any>? = getValue(key) as HashMap<String, Any>?

        fun putMap(key: String, map: HashMap<String, Any>) = put("settings", key, map)
    }
}
