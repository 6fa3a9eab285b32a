// Stand-in for Android's calendar provider (content://com.android.calendar), which Robolectric lacks:
// the Calendars and Events tables in an in-memory SQLite database, with the columns the app uses.
// Tests and the start command register it with Robolectric.setupContentProvider(CalendarProvider::class.java, CalendarContract.AUTHORITY).
package calendarprovider

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CalendarContract

class CalendarProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_displayName TEXT, account_name TEXT, " +
            "account_type TEXT, calendar_access_level INTEGER DEFAULT 700, calendar_color INTEGER DEFAULT 0)")
        db.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT, dtstart INTEGER, " +
            "dtend INTEGER, allDay INTEGER DEFAULT 0, eventTimezone TEXT, duration TEXT, rrule TEXT, exdate TEXT, description TEXT)")
        return true
    }

    private fun table(uri: Uri): Pair<String, Long?> = when (matcher.match(uri)) {
        CALENDARS -> "Calendars" to null
        CALENDAR_ID -> "Calendars" to ContentUris.parseId(uri)
        EVENTS -> "Events" to null
        EVENT_ID -> "Events" to ContentUris.parseId(uri)
        else -> throw IllegalArgumentException("unknown uri $uri")
    }

    /** The caller's selection, narrowed to the row that the uri names. */
    private fun where(id: Long?, selection: String?, args: Array<out String>?): Pair<String?, Array<String>?> {
        if (id == null) return selection to args?.map { it }?.toTypedArray()
        val clause = if (selection.isNullOrEmpty()) "_id = ?" else "_id = ? AND ($selection)"
        return clause to (listOf(id.toString()) + (args?.toList() ?: emptyList())).toTypedArray()
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val (table, id) = table(uri)
        val (clause, args) = where(id, selection, selectionArgs)
        return db.query(table, projection?.map { it }?.toTypedArray(), clause, args, null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val (table, _) = table(uri)
        // Rows are stored as given here, while Android's calendar provider rejects an event that
        // lacks dtstart or eventTimezone, or that has neither dtend nor duration.
        return ContentUris.withAppendedId(uri, db.insertOrThrow(table, null, values))
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val (table, id) = table(uri)
        val (clause, args) = where(id, selection, selectionArgs)
        return db.update(table, values, clause, args)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val (table, id) = table(uri)
        val (clause, args) = where(id, selection, selectionArgs)
        return db.delete(table, clause, args)
    }

    /**
     * No MIME type is given for any uri here, unlike Android's calendar provider, which returns a
     * directory or item type for its calendars and events uris.
     */
    override fun getType(uri: Uri): String? = null

    companion object {
        private const val CALENDARS = 1
        private const val CALENDAR_ID = 2
        private const val EVENTS = 3
        private const val EVENT_ID = 4
        private val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
            addURI(CalendarContract.AUTHORITY, "calendars", CALENDARS)
            addURI(CalendarContract.AUTHORITY, "calendars/#", CALENDAR_ID)
            addURI(CalendarContract.AUTHORITY, "events", EVENTS)
            addURI(CalendarContract.AUTHORITY, "events/#", EVENT_ID)
        }
    }
}
