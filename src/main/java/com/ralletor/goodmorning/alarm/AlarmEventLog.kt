/*
 * Builds and sends the properties for two analytics events: alarm_fired, which snapshots device
 * states that can keep an alarm from being shown or heard, and alarm_closed, which records why the
 * alarm ended and how long it rang. Each state probe wraps its system-service query in
 * runCatching, so a failure becomes null. The putNullable helpers turn those nulls into
 * JSONObject.NULL, so the key is still present. Both log functions build their JSONObject inside a
 * try block, so a failure part way keeps the keys added so far, and the event is still handed to
 * LogUtil.sendEvent.
 */
package com.ralletor.goodmorning.alarm

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.os.PowerManager
import android.util.Log
import com.ralletor.goodmorning.alarm.model.AlarmRoutine
import com.ralletor.goodmorning.utils.LogUtil
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * alarm_fired / alarm_closed 이벤트 로깅 유틸.
 *
 * [logFired] 는 발화 시점의 정확한 알람 허용 여부, 배터리 최적화 예외 여부, 알람 볼륨 0 여부,
 * 방해 금지 여부, 화면 켜짐 여부를 함께 수집해 기록한다. 조회에 실패한 값은 JSONObject.NULL 로 남긴다.
 */
object AlarmEventLog {

    // alarm_fired 의 display 값.
    const val DISPLAY_TIMER_OPEN = "timer_open"
    const val DISPLAY_FULL_SCREEN = "full_screen"
    const val DISPLAY_NO_OVERLAY_PERMISSION = "no_overlay_permission"

    // alarm_closed 의 close_reason 값.
    const val CLOSE_REASON_LEFT_SCREEN = "left_screen"
    const val CLOSE_REASON_REPLACED = "replaced"
    const val CLOSE_REASON_SCREEN_OFF = "screen_off"

    // null 값을 JSONObject.NULL 로 바꿔 넣는 래퍼 함수들.
    private fun JSONObject.putNullable(key: String, value: Boolean?): JSONObject =
        put(key, value ?: JSONObject.NULL)

    private fun JSONObject.putNullable(key: String, value: Long?): JSONObject =
        put(key, value ?: JSONObject.NULL)

    private fun JSONObject.putNullable(key: String, value: String?): JSONObject =
        put(key, value ?: JSONObject.NULL)

    /**
     * Formats in the device's default time zone, and the XXX pattern writes the offset as +09:00,
     * or Z when the offset is zero. A new SimpleDateFormat is created on each call because that
     * class is not thread-safe.
     */
    private fun formatLocalIso(millis: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(Date(millis))

    // 시스템 서비스 조회가 실패할 수 있어 runCatching 으로 감싸고, 실패 시 null.
    private fun isAlarmVolumeZero(context: Context): Boolean? =
        runCatching {
            val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Only the alarm stream is checked, so a muted ringer or media stream does not make
            // this true.
            audio.getStreamVolume(AudioManager.STREAM_ALARM) == 0
        }.getOrNull()

    // INTERRUPTION_FILTER_ALL(전체 허용)과 UNKNOWN 이외의 필터는 모두 방해 금지로 분류한다.
    // 조회 실패 시 null.
    private fun isDndOn(context: Context): Boolean? =
        runCatching {
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val filter = notificationManager.currentInterruptionFilter
            filter != NotificationManager.INTERRUPTION_FILTER_ALL &&
                filter != NotificationManager.INTERRUPTION_FILTER_UNKNOWN
        }.getOrNull()

    private fun isExactAlarmAllowed(context: Context): Boolean? = runCatching {
        // Before Android 12 (API 31) exact alarms need no special access, so true is reported
        // there rather than null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.canScheduleExactAlarms()
        } else {
            true
        }
    }.getOrNull()

    private fun isIgnoringBatteryOptimizations(context: Context): Boolean? =
        runCatching {
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            // True means this app's own package is exempt from battery optimization.
            powerManager.isIgnoringBatteryOptimizations(context.packageName)
        }.getOrNull()

    /**
     * Public, unlike the other probes. isInteractive reflects the device's interactive state, not
     * whether any particular window is visible.
     */
    fun isScreenOn(context: Context): Boolean? =
        runCatching {
            (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive
        }.getOrNull()

    fun logFired(context: Context, routine: AlarmRoutine, display: String, isSnooze: Boolean) {
        val now = System.currentTimeMillis()
        val properties = JSONObject().apply {
            try {
                // A timeInMillis of zero or less counts as having no schedule, so scheduled_at and
                // fired_delay_sec both become null. Integer division truncates: a routine
                // scheduled at 07:00:00.000 that fires at 07:00:42.900 gives 42. A firing before
                // the scheduled time gives a negative value.
                val scheduledAt = routine.timeInMillis
                this.put("display", display).put("is_snooze", isSnooze)
                    .putNullable("scheduled_at", if (scheduledAt > 0) formatLocalIso(scheduledAt) else null)
                    .putNullable("fired_delay_sec", if (scheduledAt > 0) (now - scheduledAt) / 1000 else null)
                    .putNullable("exact_alarm_allowed", isExactAlarmAllowed(context))
                    .putNullable(
                        "battery_optimization_ignored",
                        isIgnoringBatteryOptimizations(context)
                    )
                    .putNullable("alarm_volume_zero", isAlarmVolumeZero(context))
                    .putNullable("dnd_on", isDndOn(context))
                    .putNullable("screen_on", isScreenOn(context))
            } catch (e: Exception) {
                Log.e("AlarmEventLog", "Failed to build alarm_fired properties", e)
            }
        }
        // Runs even if building the properties threw, and sends whatever keys were added before
        // the failure.
        LogUtil.sendEvent(context, "alarm_fired", routine, props = properties)
    }

    fun logClosed(
        context: Context,
        routine: AlarmRoutine,
        closeReason: String,
        startMillis: Long,
        endMillis: Long = System.currentTimeMillis(),
    ) {
        val properties = JSONObject().apply {
            try {
                // ring_duration_sec truncates, so a start of 1,000 ms and an end of 62,500 ms
                // gives 61. endMillis defaults to the time of the call, so callers pass it only to
                // record a different end time.
                this.put("close_reason", closeReason)
                .put("ring_duration_sec", (endMillis - startMillis) / 1000)
            } catch (e: Exception) {
                Log.e("AlarmEventLog", "Failed to build alarm_closed properties", e)
            }
        }
        LogUtil.sendEvent(context, "alarm_closed", routine, props = properties)
    }
}
