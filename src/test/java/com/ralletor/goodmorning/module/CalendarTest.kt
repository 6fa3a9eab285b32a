/*
 * Exercises the CalendarSync and CalendarBridge native modules against Robolectric's calendar
 * content provider. Before each test, setUp registers the provider, grants read and write calendar
 * permission, inserts one owner-access calendar and one read-only calendar, and starts the React
 * host so modules can be fetched by name. Module methods are called with a RecordingPromise and
 * their JSON string results parsed. event(id) then reads the row straight from the provider to
 * check what was written. Permission checks, payload validation, recurrence, all-day spans, orphan
 * deletion and sync requests are each driven through these helpers.
 */
package com.ralletor.goodmorning.module

import android.Manifest
import android.accounts.Account
import android.content.ContentUris
import android.content.ContentValues
import android.provider.CalendarContract
import androidx.test.core.app.ApplicationProvider
import calendarprovider.CalendarProvider
import com.facebook.react.bridge.ReactApplicationContext
import com.ralletor.goodmorning.MainApplication
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import rnhost.RecordingPromise

@RunWith(RobolectricTestRunner::class)
class CalendarTest {
    private val app: MainApplication = ApplicationProvider.getApplicationContext()
    private lateinit var js: ReactApplicationContext
    /**
     * Provider ids of the two calendars inserted in setUp; writable is the target of every upsert.
     */
    private var writable = 0L
    private var readOnly = 0L

    /**
     * Runs one module method with a fresh promise and returns that promise, so a test can read
     * value or code straight after the call.
     */
    private fun call(block: (RecordingPromise) -> Unit) = RecordingPromise().also(block)

    /**
     * Inserts a calendar for a fixed account and returns the id parsed from the inserted row's
     * URI; the same account name and type are later used to look up sync status.
     */
    private fun addCalendar(name: String, access: Int): Long {
        val values = ContentValues().apply {
            put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name)
            put(CalendarContract.Calendars.ACCOUNT_NAME, "me@example.com")
            put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.google")
            put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, access)
            // Stored as the signed ARGB int of 0xFF3366CC; the module reports it back as
            // "#3366CC", without the alpha byte.
            put(CalendarContract.Calendars.CALENDAR_COLOR, 0xFF3366CC.toInt())
        }
        return ContentUris.parseId(app.contentResolver.insert(CalendarContract.Calendars.CONTENT_URI, values)!!)
    }

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(CalendarProvider::class.java, CalendarContract.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        writable = addCalendar("Routines", CalendarContract.Calendars.CAL_ACCESS_OWNER)
        readOnly = addCalendar("Holidays", CalendarContract.Calendars.CAL_ACCESS_READ)
        app.reactHost.start()
        js = app.reactHost.currentReactContext as ReactApplicationContext
    }

    /**
     * Wraps the events as {calendarId, events} for the writable calendar and parses the resolved
     * array, which holds one entry per event actually written.
     */
    private fun upsert(sync: CalendarSync, vararg events: JSONObject): JSONArray =
        JSONArray(call { sync.upsertEvents(JSONObject().put("calendarId", writable.toString()).put("events", JSONArray(events.toList())).toString(), it) }.value as String)

    /**
     * Returns the listed columns of one event as strings keyed by column name, with null for empty
     * columns, or null once the row no longer exists.
     */
    private fun event(id: Long) = app.contentResolver.query(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id),
        arrayOf("title", "dtend", "duration", "rrule", "description", "allDay", "dtstart"), null, null, null)!!.use {
        if (it.moveToFirst()) (0 until it.columnCount).associate { i -> it.getColumnName(i) to it.getString(i) } else null
    }

    @Test
    fun calendarSyncWritesTheRoutinesIntoTheWritableCalendar() {
        val sync = js.getNativeModule("CalendarSync") as CalendarSync
        assertEquals("authorized", call { sync.getAuthorizationStatus(it) }.value)
        // Only the owner-access calendar counts as writable; the read-only one is left out.
        val calendars = JSONArray(call { sync.getWritableCalendars(it) }.value as String)
        assertEquals(1, calendars.length())
        assertEquals("#3366CC", calendars.getJSONObject(0).getString("color"))

        val start = 1_765_000_000_000L
        val results = upsert(sync,
            JSONObject().put("key", "once").put("title", "Run").put("startAt", start).put("endAt", start + 5_400_000).put("notes", "n").put("url", "app://r/1"),
            JSONObject().put("key", "daily").put("title", "Read").put("startAt", start).put("endAt", start + 600_000).put("rrule", "FREQ=DAILY"),
            JSONObject().put("title", "no key"))
        // The third event has no key and gets no result entry, so two results come back in the
        // order of the keyed events.
        assertEquals(2, results.length())
        val once = results.getJSONObject(0).getString("eventId").toLong()
        val daily = results.getJSONObject(1).getString("eventId").toLong()
        // Notes and url are joined with a newline into the description column.
        assertEquals("n\napp://r/1", event(once)!!["description"])
        // A recurring event is stored with a duration instead of dtend: endAt minus startAt is
        // 600000 ms, written as PT10M.
        assertEquals(mapOf("dtend" to null, "duration" to "PT10M", "rrule" to "FREQ=DAILY"), event(daily)!!.filterKeys { it in setOf("dtend", "duration", "rrule") })

        // an update keeps the row; a stale id makes a new one
        val again = upsert(sync, JSONObject().put("key", "once").put("eventId", once.toString()).put("title", "Run far").put("startAt", start).put("endAt", start + 1))
        assertEquals(once.toString(), again.getJSONObject(0).getString("eventId"))
        assertEquals("Run far", event(once)!!["title"])
        // Eventid 999 matches no row, so the module inserts a new row and returns a different id
        // instead of failing.
        assertNotEquals("999", upsert(sync, JSONObject().put("key", "k").put("eventId", "999").put("startAt", start).put("endAt", start + 1)).getJSONObject(0).getString("eventId"))

        // orphans: events carrying the app's url that JS no longer keeps
        val orphans = call { sync.deleteOrphanEvents(JSONObject().put("calendarIds", JSONArray(listOf(writable.toString()))).put("urlPrefix", "app://").put("keepEventIds", JSONArray()).toString(), it) }
        assertEquals(1.0, orphans.value)
        assertEquals(null, event(once))
        // The unknown id "x" does not prevent the valid id in the same list from being deleted.
        call { sync.deleteEvents(JSONArray(listOf(daily.toString(), "x")).toString(), it) }
        assertEquals(null, event(daily))
    }

    @Test
    fun calendarSyncAllDayEventsSpanOneUtcDay() {
        val sync = js.getNativeModule("CalendarSync") as CalendarSync
        // No endAt is given; the module derives the end itself.
        val id = upsert(sync, JSONObject().put("key", "a").put("allDay", true).put("startAt", 1_765_000_000_000L)).getJSONObject(0).getString("eventId").toLong()
        val row = event(id)!!
        // Startat lies mid-day, yet dtstart lands on a UTC midnight (a multiple of 86400000 ms)
        // and dtend is exactly one day later.
        assertEquals(0L, row["dtstart"]!!.toLong() % 86_400_000)
        assertEquals(86_400_000L, row["dtend"]!!.toLong() - row["dtstart"]!!.toLong())
        assertEquals("1", row["allDay"])
    }

    @Test
    fun permissionsDecideTheAuthorizationAndRefuseWrites() {
        val sync = js.getNativeModule("CalendarSync") as CalendarSync
        // Authorization follows the two permissions: write only gives "writeOnly", neither gives
        // "notDetermined". With read denied, requestAccess resolves false and the bridge's listing
        // rejects.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CALENDAR)
        assertEquals("writeOnly", call { sync.getAuthorizationStatus(it) }.value)
        assertEquals(false, call { sync.requestAccess(it) }.value)
        assertEquals("calendar_permission_denied", call { (js.getNativeModule("CalendarBridge") as CalendarBridge).getCalendars(it) }.code)
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_CALENDAR)
        assertEquals("notDetermined", call { sync.getAuthorizationStatus(it) }.value)
        // The permission check comes before payload parsing: "{}" is rejected as denied until
        // write is granted again, then as an invalid payload.
        assertEquals("calendar_permission_denied", call { sync.upsertEvents("{}", it) }.code)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CALENDAR)
        assertEquals("calendar_invalid_payload", call { sync.upsertEvents("{}", it) }.code)
    }

    @Test
    fun calendarBridgeListsEditsAndRefreshesEvents() {
        val bridge = js.getNativeModule("CalendarBridge") as CalendarBridge
        val calendars = JSONArray(call { bridge.getCalendars(it) }.value as String)
        // The bridge lists both calendars in insertion order, with allowsModify true only for the
        // owner-access one.
        assertEquals(listOf(true, false), (0 until 2).map { calendars.getJSONObject(it).getBoolean("allowsModify") })

        val sync = js.getNativeModule("CalendarSync") as CalendarSync
        val day = 1_765_000_000_000L
        val ids = upsert(sync,
            JSONObject().put("key", "in").put("title", "In").put("startAt", day).put("endAt", day + 3_600_000),
            JSONObject().put("key", "out").put("title", "Out").put("startAt", day + 3 * 86_400_000L).put("endAt", day + 3 * 86_400_000L + 60_000))
        val inId = ids.getJSONObject(0).getString("eventId")
        // Builds ISO-8601 strings, the start in UTC with a Z suffix and the end at a +09:00
        // offset, so getEvents is fed both forms.
        val range = { s: Long, e: Long -> java.time.Instant.ofEpochMilli(s).toString() to java.time.Instant.ofEpochMilli(e).atOffset(java.time.ZoneOffset.ofHours(9)).toString() }
        val (from, to) = range(day - 60_000, day + 86_400_000)
        val found = JSONArray(call { bridge.getEvents(from, to, JSONArray(listOf(writable.toString())).toString(), it) }.value as String)
        assertEquals(listOf("In"), (0 until found.length()).map { found.getJSONObject(it).getString("title") })
        // The read-only calendar holds no events, so the same range yields "[]"; a start that is
        // not a date rejects as an invalid payload.
        assertEquals("[]", call { bridge.getEvents(from, to, JSONArray(listOf(readOnly.toString())).toString(), it) }.value)
        assertEquals("calendar_invalid_payload", call { bridge.getEvents("yesterday", to, "[]", it) }.code)

        // Updateevent takes the id plus changed fields as JSON; without an id it rejects.
        assertEquals(true, call { bridge.updateEvent(JSONObject().put("id", inId).put("title", "Moved").toString(), it) }.value)
        assertEquals("Moved", event(inId.toLong())!!["title"])
        assertEquals("calendar_invalid_payload", call { bridge.updateEvent("{}", it) }.code)

        // Refreshing one event requests a sync for its calendar's account on the calendar
        // authority, counted exactly once.
        bridge.requestRefresh(inId)
        val status = ShadowContentResolver.getStatus(Account("me@example.com", "com.google"), CalendarContract.AUTHORITY)
        assertEquals(1, status.syncRequests)

        // Deleteevent resolves true when a row was removed and false for an id already gone.
        assertEquals(true, call { bridge.deleteEvent(inId, it) }.value)
        assertEquals(false, call { bridge.deleteEvent(inId, it) }.value)
        assertTrue(event(inId.toLong()) == null)
    }
}
