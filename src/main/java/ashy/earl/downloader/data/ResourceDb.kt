/*
 * Stores Resource records in one SQLite table and maps rows back to Resource objects by column
 * position. read lists rows in id order for both all and query. upsert updates a row by id, or
 * inserts one and returns the record with the id SQLite assigned.
 */
package ashy.earl.downloader.data

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import ashy.earl.app.App

/**
 * The records of one downloader's files, kept in the database "downloader-<name>".
 */
class ResourceDb(name: String) : SQLiteOpenHelper(App.context, "downloader-$name", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE resource (id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT NOT NULL, etag TEXT," +
                " path TEXT, size INTEGER, md5 TEXT, mime TEXT, encoding TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    fun all(): List<Resource> = read(null, null)

    fun query(url: String): List<Resource> = read("url = ?", arrayOf(url))

    private fun read(where: String?, args: Array<String>?): List<Resource> {
        val list = ArrayList<Resource>()
        // A null projection returns columns in table order, which the positional getters below
        // rely on; use closes the cursor.
        readableDatabase.query("resource", null, where, args, null, null, "id").use {
            while (it.moveToNext()) {
                list.add(Resource(it.getLong(0), it.getString(1), it.getString(2), it.getString(3), it.getLong(4),
                        it.getString(5), it.getString(6), it.getString(7)))
            }
        }
        return list
    }

    fun delete(r: Resource) {
        writableDatabase.delete("resource", "id = ?", arrayOf(r.id.toString()))
    }

    fun deleteAll(list: List<Resource>) {
        list.forEach { delete(it) }
    }

    /**
     * Updates the record with r's id, or adds r when there is none; returns r with its id.
     */
    fun upsert(r: Resource): Resource {
        val values = ContentValues()
        values.put("url", r.url)
        values.put("etag", r.etag)
        values.put("path", r.path)
        values.put("size", r.size)
        values.put("md5", r.md5)
        values.put("mime", r.mime)
        values.put("encoding", r.encoding)
        // An update that matches no row, as for id 0 or a deleted id, falls through to insert. For
        // example, a record whose id 7 was deleted comes back with a fresh id, and insert's -1 on
        // error becomes the returned id.
        if (r.id > 0 && writableDatabase.update("resource", values, "id = ?", arrayOf(r.id.toString())) > 0) {
            return r
        }
        return r.copy(id = writableDatabase.insert("resource", null, values))
    }
}
