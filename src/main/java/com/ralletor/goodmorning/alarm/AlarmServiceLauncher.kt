package com.ralletor.goodmorning.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.ReactApplicationContext

/**
 * Starts [AlarmService] in the foreground. From the background Android 12+ may refuse the start;
 * then an exact alarm sends START_SERVICE to [AlarmReceiver] a little later, since an exact alarm
 * lets the app start a foreground service.
 */
object AlarmServiceLauncher {
    private const val RETRY_DELAY_MS = 5_000L

    /** Returns false when the start was refused and the AlarmManager retry was set. */
    fun startFromReceiver(context: Context): Boolean = start(context)

    fun startFromReact(context: ReactApplicationContext): Boolean = start(context)

    private fun start(context: Context): Boolean {
        return try {
            ContextCompat.startForegroundService(context, Intent(context, AlarmService::class.java))
            true
        } catch (e: Exception) {
            if (!ForegroundStartNotAllowedCheck.isForegroundServiceStartNotAllowed(e)) throw e
            Log.w("AlarmServiceLauncher", "Foreground start refused; retrying through AlarmManager", e)
            val retry = PendingIntent.getBroadcast(
                context, 0, AlarmReceiver.intent(context, "START_SERVICE"),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + RETRY_DELAY_MS, retry
            )
            false
        }
    }
}
