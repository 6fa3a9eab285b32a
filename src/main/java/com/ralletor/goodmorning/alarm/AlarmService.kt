/*
 * Foreground service that posts one ongoing, low-importance notification and stays running. On
 * Android 8 and later it first creates the ROUTINE_ALARM channel and builds the notification on
 * it. Older versions use the deprecated channel-less builder. The notification id also depends on
 * the version.
 */
package com.ralletor.goodmorning.alarm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import com.ralletor.goodmorning.R
import com.ralletor.goodmorning.alarm.constant.AlarmChannel

/**
 * Sticky foreground service that keeps the app's alarms alive, with one ongoing notification on the
 * ROUTINE_ALARM channel.
 */
class AlarmService : Service() {

    /**
     * Start-only service: binding returns null.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // From Android 8 a notification must name a channel. Creating one whose id already exists
        // does not add a second channel, so running this on every start command is harmless.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                AlarmChannel.ROUTINE_ALARM,
                getString(R.string.channel_name),
                NotificationManager.IMPORTANCE_LOW
            ).apply { description = getString(R.string.channel_desc) }
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
            Notification.Builder(this, AlarmChannel.ROUTINE_ALARM)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }
        val notification = builder
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.notification_alarm_content_title))
            .setContentText(getString(R.string.notification_alarm_content_text))
            .setOngoing(true)
            .build()
        val id = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AlarmChannel.STICKY_ALARM_ANDROID_8_LATER
        } else {
            AlarmChannel.STICKY_ALARM
        }
        // Called on every start command, as a service started with startForegroundService must
        // call startForeground soon or the system stops it.
        startForeground(id, notification)
        // After the system kills the service it recreates it, possibly with a null intent, which
        // is why intent is nullable and never read.
        return START_STICKY
    }
}
