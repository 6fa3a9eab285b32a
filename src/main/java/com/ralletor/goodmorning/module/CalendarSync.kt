/*
 * Gives JavaScript promise-based access to the device calendar provider: it reports permission
 * state, lists writable calendars, creates or updates events, and deletes events by id or as
 * orphans. Requests come in and results go out as JSON strings, and ids travel as strings. Each
 * write path checks WRITE_CALENDAR before it touches anything. upsertEvents hands each event to
 * upsertOne, which uses toDurationString, toExdate and utcMidnightFor to turn times into provider
 * columns. No mutable state is kept between calls.
 */
package com.ralletor.goodmorning.module

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.PackageManager
import android.provider.CalendarContract
import android.util.Log
import androidx.core.content.ContextCompat
import com.ralletor.goodmorning.NativeCalendarSyncSpec
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

class CalendarSync(private val context: ReactApplicationContext) : NativeCalendarSyncSpec(context) {

  /**
   * Only checks the current grant; nothing in this class asks the user for a permission.
   */
  private fun hasPermission(permission: String): Boolean =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

  /**
   * Read permission without write permission also falls through to "notDetermined".
   */
  override fun getAuthorizationStatus(promise: Promise) {
    val hasWrite = hasPermission(Manifest.permission.WRITE_CALENDAR)
    val hasRead = hasPermission(Manifest.permission.READ_CALENDAR)
    promise.resolve(
      when {
        hasWrite && hasRead -> "authorized"
        hasWrite -> "writeOnly"
        else -> "notDetermined"
      },
    )
  }

  /**
   * Resolves from the current grants alone, with the same test as the "authorized" status, and
   * opens no permission prompt.
   */
  override fun requestAccess(promise: Promise) {
    val granted = hasPermission(Manifest.permission.WRITE_CALENDAR) &&
      hasPermission(Manifest.permission.READ_CALENDAR)
    promise.resolve(granted)
  }

  override fun getWritableCalendars(promise: Promise) {
    if (!hasPermission(Manifest.permission.READ_CALENDAR)) {
      promise.reject("calendar_permission_denied", "캘린더 읽기 권한이 없습니다")
      return
    }
    // The result is built inside the try, so a query failure rejects and returns before resolve
    // runs; a null cursor yields "[]".
    val jsonString: String
    try {
      val projection = arrayOf(
        CalendarContract.Calendars._ID,
        CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
        CalendarContract.Calendars.ACCOUNT_NAME,
        CalendarContract.Calendars.ACCOUNT_TYPE,
        CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
        CalendarContract.Calendars.CALENDAR_COLOR,
      )
      val result = JSONArray()
      context.contentResolver
        .query(CalendarContract.Calendars.CONTENT_URI, projection, null, null, null)
        ?.use { cursor ->
          while (cursor.moveToNext()) {
            // Column indexes follow the projection order: 0 id, 1 name, 2 account name, 3 account
            // type, 4 access level, 5 color.
            val accessLevel = cursor.getInt(4)
            // CAL_ACCESS_CONTRIBUTOR(500) 이상, 즉 쓰기 가능한 캘린더만 응답한다
            if (accessLevel < CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR) continue
            val accountType = cursor.getString(3) ?: ""
            result.put(
              JSONObject().apply {
                put("id", cursor.getLong(0).toString())
                put("title", cursor.getString(1) ?: "")
                put("accountName", cursor.getString(2) ?: "")
                put("accountType", accountType)
                // LOCAL 은 기기 전용 캘린더이므로 동기화되지 않는다
                put("isSynced", accountType != CalendarContract.ACCOUNT_TYPE_LOCAL)
                // The mask drops the alpha byte, e.g. 0xFF3F51B5 becomes "#3F51B5".
                put("color", "#%06X".format(cursor.getInt(5) and 0xFFFFFF))
              },
            )
          }
        }
      jsonString = result.toString()
    } catch (e: Exception) {
      Log.e(TAG, "getWritableCalendars failed", e)
      promise.reject("calendar_query_failed", e.message, e)
      return
    }
    promise.resolve(jsonString)
  }

  /**
   * Rejects only for whole-request problems; a failing event is recorded as an error in its own
   * result and the loop continues with the next one.
   */
  override fun upsertEvents(payload: String, promise: Promise) {
    if (!hasPermission(Manifest.permission.WRITE_CALENDAR)) {
      promise.reject("calendar_permission_denied", "캘린더 쓰기 권한이 없습니다")
      return
    }
    val request = try {
      JSONObject(payload)
    } catch (e: Exception) {
      promise.reject("calendar_invalid_payload", "upsertEvents payload 를 읽을 수 없습니다", e)
      return
    }
    // optString also stringifies a numeric value, so 12 and "12" both give 12; a missing or
    // non-numeric id gives null and rejects.
    val calendarId = request.optString("calendarId").toLongOrNull()
    if (calendarId == null) {
      promise.reject("calendar_invalid_payload", "calendarId 가 없습니다")
      return
    }
    // A missing events array resolves with "[]".
    val events = request.optJSONArray("events") ?: JSONArray()

    val results = JSONArray()
    for (i in 0 until events.length()) {
      // Entries that are not objects are skipped without a result entry.
      val spec = events.optJSONObject(i) ?: continue
      val key = spec.optString("key")
      if (key.isEmpty()) continue // 매핑 키 없는 항목은 결과에서 생략
      val result = JSONObject().apply { put("key", key) }
      try {
        val eventId = upsertOne(spec, calendarId)
        result.put("eventId", eventId.toString())
      } catch (e: Exception) {
        Log.e(TAG, "upsert failed for $key", e)
        result.put("error", e.message ?: "unknown")
      }
      results.put(result)
    }
    promise.resolve(results.toString())
  }

  /**
   * 이벤트 1건을 생성하거나 기존 행을 갱신한다.
   * 반복 규칙이면 DURATION, 단일이면 DTEND 를 쓴다.
   */
  private fun upsertOne(spec: JSONObject, calendarId: Long): Long {
    // A missing allDay counts as false, so startAt is used as given.
    val allDay = spec.optBoolean("allDay")
    // 종일 이벤트는 기기 TZ 날짜의 UTC 자정으로 고정한다
    val dtstartMillis: Long =
      if (allDay) utcMidnightFor(spec.optLong("startAt")) else spec.optLong("startAt")

    val values = ContentValues().apply {
      put(CalendarContract.Events.CALENDAR_ID, calendarId)
      put(CalendarContract.Events.TITLE, spec.optString("title"))
      put(CalendarContract.Events.DTSTART, dtstartMillis)
      put(CalendarContract.Events.ALL_DAY, if (allDay) 1 else 0)
      // 종일은 UTC, 그 외는 기기 TZ
      put(CalendarContract.Events.EVENT_TIMEZONE, if (allDay) UTC_TIMEZONE_ID else TimeZone.getDefault().id)
    }

    // Each branch sets or nulls every recurrence-related column, so turning a recurring event into
    // a single one on update clears the old RRULE, DURATION and EXDATE.
    val rrule = spec.optString("rrule")
    if (rrule.isNotEmpty()) {
      values.put(CalendarContract.Events.DURATION, if (allDay) ALL_DAY_DURATION else toDurationString(spec))
      values.put(CalendarContract.Events.RRULE, rrule)
      values.putNull(CalendarContract.Events.DTEND)
      val exdate = toExdate(spec, allDay)
      if (exdate.isEmpty()) values.putNull(CalendarContract.Events.EXDATE) else values.put(CalendarContract.Events.EXDATE, exdate)
    } else {
      // An all-day end is the UTC-midnight start plus 86,400,000 ms.
      val endMillis = if (allDay) dtstartMillis + MILLIS_PER_DAY else spec.optLong("endAt")
      values.put(CalendarContract.Events.DTEND, endMillis)
      values.putNull(CalendarContract.Events.DURATION)
      values.putNull(CalendarContract.Events.RRULE)
      values.putNull(CalendarContract.Events.EXDATE)
    }

    // If neither notes nor url is present, DESCRIPTION is left out, and an update keeps the stored
    // description.
    if (spec.has("notes")) values.put(CalendarContract.Events.DESCRIPTION, spec.optString("notes"))
    // url 이 있으면 notes 뒤에 붙여 description 에 쓴다
    if (spec.has("url")) {
      val notes = spec.optString("notes")
      val url = spec.optString("url")
      // notes "a" with url "b" gives "a\nb"; with empty notes the description is just the url.
      values.put(CalendarContract.Events.DESCRIPTION, if (notes.isEmpty()) url else "$notes\n$url")
    }

    // If an existing id updates no rows, for example because the event was deleted, a new event is
    // inserted, and its id is returned in place of the old one.
    val existingId = spec.optString("eventId").toLongOrNull()
    if (existingId != null) {
      val eventUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, existingId)
      val updated = context.contentResolver.update(eventUri, values, null, null)
      if (updated > 0) return existingId
      // 갱신된 행이 없으면 아래 insert 로 폴백
    }
    // The thrown exception is caught in upsertEvents and becomes that event's error message.
    val newUri = context.contentResolver.insert(CalendarContract.Events.CONTENT_URI, values)
      ?: throw IllegalStateException("이벤트를 만들 수 없습니다")
    return ContentUris.parseId(newUri)
  }

  override fun deleteEvents(eventIds: String, promise: Promise) {
    if (!hasPermission(Manifest.permission.WRITE_CALENDAR)) {
      promise.reject("calendar_permission_denied", "캘린더 쓰기 권한이 없습니다")
      return
    }
    try {
      // Invalid JSON rejects the whole call; ids that do not parse are skipped, and the delete
      // count is ignored, so unknown ids pass silently.
      val ids = JSONArray(eventIds)
      for (i in 0 until ids.length()) {
        val eventId = ids.optString(i).toLongOrNull() ?: continue
        val eventUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId)
        context.contentResolver.delete(eventUri, null, null)
      }
      promise.resolve(null)
    } catch (e: Exception) {
      Log.e(TAG, "deleteEvents failed", e)
      promise.reject("calendar_delete_failed", e.message, e)
    }
  }

  /**
   * 주어진 캘린더들 안에서 description 에 urlPrefix 를 포함하면서 keep 집합에 없는 이벤트를 삭제하고
   * 삭제한 개수를 돌려준다.
   */
  override fun deleteOrphanEvents(payload: String, promise: Promise) {
    if (!hasPermission(Manifest.permission.WRITE_CALENDAR)) {
      promise.reject("calendar_permission_denied", "캘린더 쓰기 권한이 없습니다")
      return
    }
    // run yields null after rejecting, and the elvis return then exits, so the promise is never
    // settled twice.
    val safePayload: JSONObject = run {
      try {
        JSONObject(payload)
      } catch (e: Exception) {
        promise.reject("calendar_invalid_payload", "deleteOrphanEvents payload 를 읽을 수 없습니다", e)
        return@run null
      }
    } ?: return
    val calendarIds = safePayload.optJSONArray("calendarIds") ?: JSONArray()
    val urlPrefix = safePayload.optString("urlPrefix")
    // An empty prefix would make the pattern "%%", which matches any description, so the call
    // resolves 0 without querying.
    if (calendarIds.length() == 0 || urlPrefix.isEmpty()) {
      promise.resolve(0.0)
      return
    }

    // Only ids that parse as Long are joined into the IN clause text; the prefix goes through a
    // selection argument.
    val calList = (0 until calendarIds.length())
      .mapNotNull { calendarIds.optString(it).toLongOrNull() }
    if (calList.isEmpty()) {
      promise.resolve(0.0)
      return
    }

    val keepArray = safePayload.optJSONArray("keepEventIds") ?: JSONArray()
    val keepIds = (0 until keepArray.length())
      .mapNotNull { keepArray.optString(it).toLongOrNull() }
      .toSet()

    // Ids are collected first and deleted after the cursor closes, so a query failure rejects
    // before anything is deleted.
    val orphans = mutableListOf<Long>()
    try {
      // description LIKE 로 urlPrefix 를 포함하는 후보만 조회한다
      val selection = "${CalendarContract.Events.CALENDAR_ID} IN (${calList.joinToString(",")}) AND " +
        "${CalendarContract.Events.DESCRIPTION} LIKE ?"
      // Any % or _ inside the prefix also acts as a LIKE wildcard.
      val selectionArgs = arrayOf("%$urlPrefix%")

      context.contentResolver.query(
        CalendarContract.Events.CONTENT_URI,
        arrayOf(CalendarContract.Events._ID),
        selection,
        selectionArgs,
        null,
      )?.use { cursor ->
        while (cursor.moveToNext()) {
          val eventId = cursor.getLong(0)
          // Events whose ids are listed in keepEventIds are never collected for deletion.
          if (eventId !in keepIds) {
            orphans.add(eventId)
          }
        }
      }
    } catch (e: Exception) {
      Log.e(TAG, "deleteOrphanEvents failed", e)
      promise.reject("calendar_delete_failed", e.message, e)
      return
    }

    // If a delete throws partway, the earlier deletions stay done and the call rejects; the count
    // is resolved only when every delete completes.
    try {
      for (eventId in orphans) {
        val eventUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId)
        context.contentResolver.delete(eventUri, null, null)
      }
      promise.resolve(orphans.size.toDouble())
    } catch (e: Exception) {
      Log.e(TAG, "deleteOrphanEvents failed", e)
      promise.reject("calendar_delete_failed", e.message, e)
    }
  }
  // MARK: - 스펙 헬퍼 (인스턴스메서드)

  /** 종일 반복 이벤트의 Duration('P1D'). */
  private val ALL_DAY_DURATION = "P1D"

  /** 종일 이벤트의 자정 앵커 TZ. */
  private val UTC_TIMEZONE_ID = "UTC"

  /** 하루 밀리초. */
  private val MILLIS_PER_DAY = 24L * 60 * 60 * 1000

  /** 모듈 이름. */
  override fun getName(): String = "CalendarSync"

  /**
   * Integer division truncates, e.g. start 0 and end 5,400,000 give 90 and "PT90M"; a gap under
   * one minute or a negative gap becomes "PT1M".
   */
  private fun toDurationString(spec: JSONObject): String {
    // 분 단위의 RFC 5545 Duration (최소 1분)
    val minutes = (spec.optLong("endAt") - spec.optLong("startAt")) / 60_000
    return "PT${minutes.coerceAtLeast(1L)}M"
  }

  /** 제외할 시작 시각들을 UTC yyyyMMdd'T'HHmmss'Z' 로 쉼표 연결한다. 종일이면 UTC 자정으로 맞춘다. */
  private fun toExdate(spec: JSONObject, allDay: Boolean): String {
    // A missing array gives "", which upsertOne stores as a null EXDATE.
    val starts: JSONArray = spec.optJSONArray("excludedStartAts") ?: return ""
    val formatter = SimpleDateFormat(
      "yyyyMMdd'T'HHmmss'Z'",
      Locale.US,
    )
    // Z 접미사에 맞게 UTC 로 포맷한다
    formatter.timeZone = TimeZone.getTimeZone("UTC")
    return (0 until starts.length())
      .map { i ->
        val startMillis = starts.optLong(i)
        // All-day values are first moved to UTC midnight, so they format with time T000000Z.
        formatter.format(Date(if (allDay) utcMidnightFor(startMillis) else startMillis))
      }
      .joinToString(",")
  }

  /**
   * epoch millis 의 기기 TZ 날짜를 같은 날짜의 UTC 자정 시점으로 변환한다.
   */
  private fun utcMidnightFor(millis: Long): Long {
    // Takes the calendar date as seen in the device zone, so on a UTC+9 device, 23:30 UTC falls on
    // the next local date and maps to that date's UTC midnight.
    val local = Calendar.getInstance(TimeZone.getDefault()).apply { timeInMillis = millis }
    val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
      // clear() zeroes the time fields and milliseconds, which getInstance would otherwise fill
      // with the current time.
      clear()
      set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH))
    }
    return utc.timeInMillis
  }

  companion object {
    /**
     * Log tag used for every error this module logs.
     */
    private const val TAG = "CalendarSync"
  }
}
