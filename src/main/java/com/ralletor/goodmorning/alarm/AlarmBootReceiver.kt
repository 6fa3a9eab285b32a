/*
 * Reschedules every alarm from backup after a boot, a quick-boot power-on or an update of this
 * app, doing the work on a separate thread.
 */
package com.ralletor.goodmorning.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.ralletor.goodmorning.alarm.model.AlarmController
import kotlin.concurrent.thread

class AlarmBootReceiver: BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent == null) return

        val action = intent.action ?: return

        when (action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            "android.intent.action.QUICKBOOT_POWERON" -> {

                // goAsync keeps the broadcast alive after onReceive returns, and finish in the
                // finally block releases it whether the rescheduling succeeds or throws.
                val pendingResult = goAsync()

                // 백업에서 모든 알람을 다시 예약
                thread {
                    try {
                        // Errors are only logged, so a failed restore leaves the alarms
                        // unscheduled until the next such broadcast.
                        AlarmController.rescheduleAllFromBackup(context.applicationContext)
                    } catch (e: Exception) {
                        Log.e("AlarmBootReceiver", "Failed to reschedule alarms: ${e.message}", e)
                    } finally {
                        pendingResult.finish()
                    }
                }
            }
        }
    }
}
