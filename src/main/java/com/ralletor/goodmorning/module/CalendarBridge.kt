/*
 * Native calendar module that JS calls through the generated NativeCalendarBridgeSpec, backed by
 * the Android calendar provider. Each promise method first checks the runtime permission it needs
 * (read or write) and rejects with calendar_permission_denied. It then parses and checks its
 * arguments, rejecting with calendar_invalid_payload, and only then queries, updates or deletes
 * through the content resolver. Provider errors are logged and rejected with a method-specific
 * code. Ids cross as strings. requestRefresh has no promise and returns silently at any failed
 * step.
 */
package com.ralletor.goodmorning.module

import android.Manifest
import android.accounts.Account
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.CalendarContract
import android.util.Log
import androidx.core.content.ContextCompat
import com.ralletor.goodmorning.NativeCalendarBridgeSpec
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import java.time.OffsetDateTime
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads and edits the device calendars for JS, through the same calendar provider as [CalendarSync].
 * Lists and events cross the bridge as JSON strings; times are epoch milliseconds.
 */
class CalendarBridge(private val context: ReactApplicationContext) : NativeCalendarBridgeSpec(context) {

  /**
   * Checks the runtime grant only; the manifest declaration alone does not pass this.
   */
  private fun hasPermission(permission: String): Boolean =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

  override fun getCalendars(promise: Promise) {
    if (!hasPermission(Manifest.permission.READ_CALENDAR)) {
      promise.reject("calendar_permission_denied", "캘린더 읽기 권한이 없습니다")
      return
    }
    try {
      // Column order fixes the indexes 0 to 5 read in the loop below.
      val projection = arrayOf(
        CalendarContract.Calendars._ID,
        CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
        CalendarContract.Calendars.ACCOUNT_NAME,
        CalendarContract.Calendars.ACCOUNT_TYPE,
        CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
        CalendarContract.Calendars.CALENDAR_COLOR,
      )
      val result = JSONArray()
      // A null cursor yields "[]"; use closes the cursor even if a row throws.
      context.contentResolver.query(CalendarContract.Calendars.CONTENT_URI, projection, null, null, null)?.use { cursor ->
        while (cursor.moveToNext()) {
          result.put(
            JSONObject().apply {
              // 64-bit ids go as strings because JS numbers hold integers exactly only up to 2^53.
              put("id", cursor.getLong(0).toString())
              put("title", cursor.getString(1) ?: "")
              put("accountName", cursor.getString(2) ?: "")
              put("accountType", cursor.getString(3) ?: "")
              // Contributor access and any higher level (editor, owner) count as modifiable;
              // read-only levels below it give false.
              put("allowsModify", cursor.getInt(4) >= CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR)
              // The mask drops the alpha byte and keeps RGB, for example 0xFF3366CC becomes
              // "#3366CC".
              put("color", "#%06X".format(cursor.getInt(5) and 0xFFFFFF))
            },
          )
        }
      }
      promise.resolve(result.toString())
    } catch (e: Exception) {
      Log.e(TAG, "getCalendars failed", e)
      promise.reject("calendar_query_failed", e.message, e)
    }
  }

  /** Events of the given calendars (a JSON array of ids) that overlap [startIso, endIso). */
  override fun getEvents(startIso: String, endIso: String, calendarIds: String, promise: Promise) {
    if (!hasPermission(Manifest.permission.READ_CALENDAR)) {
      promise.reject("calendar_permission_denied", "캘린더 읽기 권한이 없습니다")
      return
    }
    val start: Long
    val end: Long
    val ids: List<String>
    try {
      // Each string must carry an offset, for example a trailing "Z" or "+09:00"; a local time
      // without one fails to parse and rejects as an invalid payload.
      start = OffsetDateTime.parse(startIso).toInstant().toEpochMilli()
      end = OffsetDateTime.parse(endIso).toInstant().toEpochMilli()
      val array = JSONArray(calendarIds)
      // Ids go through Long and back, so "007" becomes "7" and non-numeric entries are dropped
      // without an error.
      ids = (0 until array.length()).mapNotNull { array.optString(it).toLongOrNull()?.toString() }
    } catch (e: Exception) {
      promise.reject("calendar_invalid_payload", "getEvents 인자를 읽을 수 없습니다", e)
      return
    }
    // No ids means no query at all, which also avoids an empty "IN ()" clause.
    if (ids.isEmpty()) {
      promise.resolve(JSONArray().toString())
      return
    }
    try {
      // Recurring rows have no DTEND: they are listed when they start before the range ends.
      val selection = "${CalendarContract.Events.CALENDAR_ID} IN (${ids.joinToString(",") { "?" }}) AND " +
        "${CalendarContract.Events.DTSTART} < ? AND " +
        "(${CalendarContract.Events.DTEND} > ? OR ${CalendarContract.Events.DTEND} IS NULL)"
      // Argument order follows the placeholders: the ids, then end for DTSTART < ?, then start for
      // DTEND > ?. The range is half-open, so an event ending exactly when the range starts is
      // excluded.
      val args = (ids + end.toString() + start.toString()).toTypedArray()
      val result = JSONArray()
      context.contentResolver.query(
        CalendarContract.Events.CONTENT_URI, EVENT_PROJECTION, selection, args, CalendarContract.Events.DTSTART,
      )?.use { cursor ->
        while (cursor.moveToNext()) {
          result.put(
            JSONObject().apply {
              put("id", cursor.getLong(0).toString())
              put("calendarId", cursor.getLong(1).toString())
              put("title", cursor.getString(2) ?: "")
              put("startAt", cursor.getLong(3))
              // endAt is left out, not set to 0, for rows without DTEND.
              if (!cursor.isNull(4)) put("endAt", cursor.getLong(4))
              put("allDay", cursor.getInt(5) == 1)
              put("notes", cursor.getString(6) ?: "")
              // rrule appears only on rows that have one.
              cursor.getString(7)?.let { put("rrule", it) }
            },
          )
        }
      }
      promise.resolve(result.toString())
    } catch (e: Exception) {
      Log.e(TAG, "getEvents failed", e)
      promise.reject("calendar_query_failed", e.message, e)
    }
  }

  /** Changes the fields that the JSON names (`id`, and any of `title`, `startAt`, `endAt`, `allDay`, `notes`). */
  override fun updateEvent(jsonString: String, promise: Promise) {
    if (!hasPermission(Manifest.permission.WRITE_CALENDAR)) {
      promise.reject("calendar_permission_denied", "캘린더 쓰기 권한이 없습니다")
      return
    }
    val spec = try {
      JSONObject(jsonString)
    } catch (e: Exception) {
      promise.reject("calendar_invalid_payload", "updateEvent payload 를 읽을 수 없습니다", e)
      return
    }
    // Accepts a numeric id or a numeric string, since optString turns 42 into "42"; a missing id
    // gives "" and is rejected.
    val eventId = spec.optString("id").toLongOrNull()
    if (eventId == null) {
      promise.reject("calendar_invalid_payload", "id 가 없습니다")
      return
    }
    // Only keys present in the JSON are written, so absent fields keep their values in the
    // provider.
    val values = ContentValues().apply {
      if (spec.has("title")) put(CalendarContract.Events.TITLE, spec.optString("title"))
      if (spec.has("startAt")) put(CalendarContract.Events.DTSTART, spec.optLong("startAt"))
      if (spec.has("endAt")) put(CalendarContract.Events.DTEND, spec.optLong("endAt"))
      if (spec.has("allDay")) put(CalendarContract.Events.ALL_DAY, if (spec.optBoolean("allDay")) 1 else 0)
      if (spec.has("notes")) put(CalendarContract.Events.DESCRIPTION, spec.optString("notes"))
    }
    try {
      val uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId)
      // An update with no fields is not sent to the provider and resolves false.
      val updated = if (values.size() == 0) 0 else context.contentResolver.update(uri, values, null, null)
      // Resolves false, not an error, when no row matched the id.
      promise.resolve(updated > 0)
    } catch (e: Exception) {
      Log.e(TAG, "updateEvent failed", e)
      promise.reject("calendar_update_failed", e.message, e)
    }
  }

  override fun deleteEvent(eventId: String, promise: Promise) {
    if (!hasPermission(Manifest.permission.WRITE_CALENDAR)) {
      promise.reject("calendar_permission_denied", "캘린더 쓰기 권한이 없습니다")
      return
    }
    val id = eventId.toLongOrNull()
    if (id == null) {
      promise.reject("calendar_invalid_payload", "eventId 가 숫자가 아닙니다")
      return
    }
    try {
      // Resolves false when no event had this id.
      val deleted = context.contentResolver.delete(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id), null, null)
      promise.resolve(deleted > 0)
    } catch (e: Exception) {
      Log.e(TAG, "deleteEvent failed", e)
      promise.reject("calendar_delete_failed", e.message, e)
    }
  }

  /** Asks the event's calendar account to sync with its server now. */
  override fun requestRefresh(eventId: String) {
    // Returns silently on no permission, a non-numeric id, an unknown event or an unknown
    // calendar.
    if (!hasPermission(Manifest.permission.READ_CALENDAR)) return
    val id = eventId.toLongOrNull() ?: return
    try {
      // Two lookups: the event gives its calendar id, and the calendar gives the account that
      // requestSync needs.
      val calendarId = context.contentResolver.query(
        ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id),
        arrayOf(CalendarContract.Events.CALENDAR_ID), null, null, null,
      )?.use { if (it.moveToFirst()) it.getLong(0) else null } ?: return
      context.contentResolver.query(
        ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, calendarId),
        arrayOf(CalendarContract.Calendars.ACCOUNT_NAME, CalendarContract.Calendars.ACCOUNT_TYPE), null, null, null,
      )?.use { cursor ->
        if (!cursor.moveToFirst()) return
        val account = Account(cursor.getString(0), cursor.getString(1))
        val extras = Bundle().apply {
          // These extras ask for a user-requested sync placed at the front of the sync queue.
          putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true)
          putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true)
        }
        ContentResolver.requestSync(account, CalendarContract.AUTHORITY, extras)
      }
    } catch (e: Exception) {
      Log.e(TAG, "requestRefresh failed", e)
    }
  }

  // Required by JS's NativeEventEmitter; this module emits no events of its own.
  override fun addListener(eventName: String) {}

  /**
   * Also required by NativeEventEmitter, and likewise empty.
   */
  override fun removeListeners(count: Double) {}

  companion object {
    private const val TAG = "CalendarBridge"

    /**
     * Column order fixes the indexes 0 to 7 read in getEvents.
     */
    private val EVENT_PROJECTION = arrayOf(
      CalendarContract.Events._ID,
      CalendarContract.Events.CALENDAR_ID,
      CalendarContract.Events.TITLE,
      CalendarContract.Events.DTSTART,
      CalendarContract.Events.DTEND,
      CalendarContract.Events.ALL_DAY,
      CalendarContract.Events.DESCRIPTION,
      CalendarContract.Events.RRULE,
    )
  }
}
