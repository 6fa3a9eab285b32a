/*
 * Registers a receiver for the watch timer update broadcast, unpacks its four extras and passes
 * them to the callback given at construction. The isReceiverRegistered flag makes onResume
 * register at most once, and lets onPause or onDestroy call unregisterReceiver only while it is
 * true. If unregistering throws, the error is ignored and the flag keeps its value. The receiver
 * is registered as not exported, so it only gets broadcasts from within the app.
 */
package com.ralletor.goodmorning.delegates

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import androidx.core.content.ContextCompat

/**
 * Delegate for managing BroadcastReceiver registration and handling.
 * 
 * Handles:
 * - BroadcastReceiver registration/unregistration
 * - Timer update broadcast handling
 * - Forwarding timer updates to callback
 */
class TimerBroadcastDelegate(
    private val context: Context,
    private val onTimerUpdate: (timerData: String?, timestamp: Long, requestType: String?, watchLog: String?) -> Unit
) {
    companion object {
        private const val TAG = "TimerBroadcastDelegate"
    }

    /**
     * Set only once registration succeeds and cleared only once unregistering succeeds.
     */
    private var isReceiverRegistered = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // A null intent or any other action is ignored.
            if (intent?.action == "com.ralletor.goodmorning.WATCH_TIMER_UPDATE") {
                val timerData = intent.getStringExtra("timer_data")
                // A broadcast without a timestamp extra passes 0 to the callback.
                val timestamp = intent.getLongExtra("timestamp", 0)
                val requestType = intent.getStringExtra("request")
                val watchLog = intent.getStringExtra("watch_log")

                onTimerUpdate(timerData, timestamp, requestType, watchLog)
            }
        }
    }

    /**
     * Register the BroadcastReceiver.
     */
    fun onResume() {
        if (!isReceiverRegistered) {
            try {
                val filter = IntentFilter("com.ralletor.goodmorning.WATCH_TIMER_UPDATE")
                ContextCompat.registerReceiver(
                    context,
                    receiver,
                    filter,
                    ContextCompat.RECEIVER_NOT_EXPORTED
                )
                // Set after the call, so a failed registration leaves it false and the next
                // onResume tries again.
                isReceiverRegistered = true
            } catch (e: Exception) {
                Log.e(TAG, "✗ Failed to register BroadcastReceiver: ${e.message}", e)
            }
        }
    }

    /**
     * Unregister the BroadcastReceiver.
     */
    fun onPause() {
        if (isReceiverRegistered) {
            try {
                context.unregisterReceiver(receiver)
                isReceiverRegistered = false
                Log.d(TAG, "✓ BroadcastReceiver unregistered")
            } catch (e: Throwable) {
                // Ignore if receiver is already unregistered or crashes for another reason
            }
        }
    }

    /**
     * Unregister the BroadcastReceiver on destroy.
     */
    fun onDestroy() {
        // Returns early when onPause has already unregistered the receiver, as happens in a normal
        // pause-then-destroy sequence.
        if (!isReceiverRegistered) return

        try {
            context.unregisterReceiver(receiver)
            isReceiverRegistered = false
            Log.d(TAG, "✓ BroadcastReceiver unregistered in onDestroy")
        } catch (e: Throwable) {
            // Ignore if receiver is already unregistered or crashes for another reason
        }
    }
}
