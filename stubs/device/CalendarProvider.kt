// Stand-in of the device's calendar provider (authority com.android.calendar), which Robolectric
// lacks: events and reminders in SQLite. The example and the tests register it.
package device

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.provider.CalendarContract.Events
import android.provider.CalendarContract.Reminders

class CalendarProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        // A null name gives an in-memory database, so rows last only as long as this provider
        // instance, unlike the device's calendar storage.
        db = object : SQLiteOpenHelper(context, null, null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, ${Events.CALENDAR_ID} INTEGER, " +
                        "${Events.TITLE} TEXT, ${Events.DESCRIPTION} TEXT, ${Events.DTSTART} INTEGER, ${Events.DTEND} INTEGER, " +
                        "${Events.EVENT_TIMEZONE} TEXT, ${Events.HAS_ALARM} INTEGER)")
                db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, ${Reminders.EVENT_ID} INTEGER, " +
                        "${Reminders.MINUTES} INTEGER, ${Reminders.METHOD} INTEGER)")
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }.writableDatabase
        return true
    }

    /** content://com.android.calendar/events[/id] or /reminders[/id]; anything else is refused. */
    private fun table(uri: Uri): String = uri.pathSegments.firstOrNull()?.takeIf { it == "events" || it == "reminders" }
        ?: throw IllegalArgumentException("Unknown URI $uri")

    private fun where(uri: Uri, selection: String?, args: Array<String>?): Pair<String?, Array<String>?> =
        if (uri.pathSegments.size < 2) selection to args
        else "_id = ?" + (selection?.let { " AND ($it)" } ?: "") to arrayOf(uri.lastPathSegment!!) + (args ?: emptyArray())

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val (sel, args) = where(uri, selection, selectionArgs)
        return db.query(table(uri), projection, sel, args, null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        // Rows go in as given, with no check for required event columns such as dtstart or the
        // timezone, which the platform calendar provider rejects when missing.
        val id = db.insert(table(uri), null, values)
        return if (id < 0) null else ContentUris.withAppendedId(uri, id)
    }

    /** Deleting an event deletes its reminders too. */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val table = table(uri)
        val (sel, args) = where(uri, selection, selectionArgs)
        if (table == "events") {
            db.query(table, arrayOf("_id"), sel, args, null, null, null).use {
                while (it.moveToNext()) db.delete("reminders", "${Reminders.EVENT_ID} = ?", arrayOf(it.getLong(0).toString()))
            }
        }
        return db.delete(table, sel, args)
    }

    /** Nothing in the app updates calendar rows. */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("update")

    override fun getType(uri: Uri): String? = null
}
