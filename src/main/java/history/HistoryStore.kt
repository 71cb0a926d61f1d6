/*
 * Stores conversation rows in one SQLite table, one row per HistoryItem, and reads them back
 * ordered by id, so the order of insertion is the order of the list. Guides and translations share
 * the table and are told apart only by status. Every query binds one Int to one condition, and
 * read maps the columns by position.
 */
package history

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** The history rows in SQLite. The guides are found by the status they carry. */
class HistoryStore(context: Context) : SQLiteOpenHelper(context, "face_history.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE history (id INTEGER PRIMARY KEY AUTOINCREMENT, text TEXT, target_text TEXT, " +
                "type INTEGER, sort_index INTEGER, group_index INTEGER, src_code TEXT, src_name TEXT, " +
                "dst_code TEXT, dst_name TEXT, updated INTEGER, auto_play INTEGER, status INTEGER)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    /**
     * When several rows share that status, the one with the highest id (the last written) is
     * returned; null when there is none.
     */
    fun getItem(status: Int): HistoryItem? = query("status = ?", status).lastOrNull()

    /** The saved translations, oldest first: every row but the guides. */
    fun translations(): List<HistoryItem> = query("status < ?", Int.MAX_VALUE - 1)

    /** Stores [item] and gives it the id it is stored under. */
    fun addItem(item: HistoryItem) {
        val values = ContentValues().apply {
            put("text", item.text)
            put("target_text", item.targetText)
            put("type", item.type)
            put("sort_index", item.sortIndex)
            put("group_index", item.groupIndex)
            put("src_code", item.srcCode)
            put("src_name", item.srcName)
            put("dst_code", item.dstCode)
            put("dst_name", item.dstName)
            put("updated", item.isUpdated())
            put("auto_play", item.isAutoPlay)
            put("status", item.status)
        }
        // SQLite assigns the id through AUTOINCREMENT. insert returns -1 when the row is not
        // written, and the item then carries that value as its id.
        item.id = writableDatabase.insert("history", null, values).toInt()
    }

    fun delete(item: HistoryItem) {
        writableDatabase.delete("history", "id = ?", arrayOf(item.id.toString()))
    }

    /**
     * where is pasted into the SQL and must hold exactly one ?, which value fills. use closes the
     * cursor even when read throws.
     */
    private fun query(where: String, value: Int): List<HistoryItem> =
        readableDatabase.rawQuery("SELECT * FROM history WHERE $where ORDER BY id", arrayOf(value.toString())).use { cursor ->
            generateSequence { if (cursor.moveToNext()) read(cursor) else null }.toList()
        }

    /**
     * Column positions follow the CREATE TABLE order, which SELECT * keeps: id at 0 through status
     * at 12. Adding or reordering a column means changing these indices. Booleans are stored as 1
     * or 0, so any non-zero value reads back as true.
     */
    private fun read(c: Cursor) = HistoryItem(
        c.getInt(0), c.getString(1), c.getString(2), c.getInt(3), c.getInt(4), c.getInt(5), c.getString(6),
        c.getString(7), c.getString(8), c.getString(9), c.getInt(10) != 0, c.getInt(11) != 0, c.getInt(12)
    )
}
