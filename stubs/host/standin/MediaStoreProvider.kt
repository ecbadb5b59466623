// Stand-in for the device's media store (test and example side only): the content://media rows
// that a run inserts (images, videos, audio, files with parent, thumbnails), one table per URI
// path, with the columns the inserted values bring (numbers compare as numbers), answered to
// queries as the provider does; a row's file (_data) opens read-only.
package standin

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException

class MediaStoreProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        return true
    }

    /** The table of a URI path, and the row id when the path ends in one. */
    private fun target(uri: Uri): Pair<String, Long?> {
        val segments = uri.pathSegments
        val id = segments.lastOrNull()?.toLongOrNull()
        return (if (id == null) segments else segments.dropLast(1)).joinToString("_") to id
    }

    private fun columns(table: String): List<String> =
        db.rawQuery("Pragma table_info($table)", null).use { c -> List(c.count) { c.moveToNext(); c.getString(1) } }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val table = target(uri).first
        db.execSQL("Create Table If Not Exists $table (_id Integer Primary Key)")
        val have = columns(table)
        for (key in values!!.keySet()) if (key !in have) db.execSQL("Alter Table $table Add Column $key Numeric")
        return ContentUris.withAppendedId(uri, db.insert(table, null, values))
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val (table, id) = target(uri)
        if (columns(table).isEmpty()) return MatrixCursor(projection ?: arrayOf("_id"))
        val where = if (id == null) selection else "_id = $id" + (selection?.let { " And ($it)" } ?: "")
        return db.query(table, projection, where, selectionArgs, null, null, sortOrder)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val (table, id) = target(uri)
        val path = if (id == null || "_data" !in columns(table)) null
            else db.rawQuery("Select _data From $table Where _id = $id", null).use { if (it.moveToFirst()) it.getString(0) else null }
        return ParcelFileDescriptor.open(File(path ?: throw FileNotFoundException("No item at $uri")), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri): String? = null

    /**
     * Update and delete here ignore a row id at the URI's end and apply the selection to the whole
     * table; the media store limits them to that row.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        db.update(target(uri).first, values, selection, selectionArgs)

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        db.delete(target(uri).first, selection, selectionArgs)
}
