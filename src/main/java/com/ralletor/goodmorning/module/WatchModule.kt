/*
 * Connects JS to the phone's watch features in both directions. JS calls are forwarded to the
 * current activity when it is a MainActivity, and native code pushes "application-context" events
 * to JS through a static handle to the most recently built module. Events sent before the JS
 * runtime is ready are copied into a bounded queue. initialize() drains that queue, then asks
 * PhoneDataLayerListenerService to flush its stored task checks.
 */
package com.ralletor.goodmorning.module

import android.util.Log
import com.ralletor.goodmorning.MainActivity
import com.ralletor.goodmorning.NativeWatchModuleSpec
import com.ralletor.goodmorning.watch.PhoneDataLayerListenerService
import com.ralletor.goodmorning.watch.WatchData
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * The newest instance built is kept in the static slot, so a reloaded runtime's module replaces the
 * old one.
 */
class WatchModule(private val context: ReactApplicationContext) :
    NativeWatchModuleSpec(context) {

    companion object {
        private const val TAG = "WatchModule"
        /**
         * Checked before each enqueue. With 50 events already waiting, the 51st polls the oldest
         * out first, so 50 remain.
         */
        private const val MAX_PENDING_EVENTS_SIZE = 50
        
        // Static reference to the active instance
        private var instance: WatchModule? = null
        
        @JvmStatic
        fun isInstanceReady(): Boolean {
            return instance != null
        }
        
        @JvmStatic
        fun sendApplicationContextEventStatic(params: WritableMap?): Boolean {
            val module = instance
            if (module == null) {
                Log.w(TAG, "WatchModule instance is null, event cannot be sent")
                return false
            }
            
            return try {
                module.sendApplicationContextEvent(params)
                true
            } catch (e: Exception) {
                Log.e(TAG, "Failed to send event via WatchModule: ${e.message}", e)
                false
            }
        }
    }

    init {
        // Keep track of the newest instance
        instance = this
    }

    private val listeners = mutableSetOf<String>()
    private val pendingEvents = ConcurrentLinkedQueue<QueuedEvent>()

    private data class QueuedEvent(
        val name: String,
        val params: WritableMap?
    )
    
    /**
     * Any Throwable from hasActiveReactInstance, including a missing-method error, falls back to
     * hasActiveCatalystInstance.
     */
    private fun isRuntimeReady(): Boolean {
        return try {
            context.hasActiveReactInstance()
        } catch (e: Throwable) {
            context.hasActiveCatalystInstance()
        }
    }

    private fun sendEvent(context: ReactContext, eventName: String, params: WritableMap?) {
        // Both the queued and the emitted event get a fresh copy rather than the caller's map. A
        // null params stays null.
        val safeParams = params?.let { 
            Arguments.createMap().apply { merge(it) } 
        }

        if (!isRuntimeReady()) {
            // The size check and the poll are separate steps on the concurrent queue.
            if (pendingEvents.size >= MAX_PENDING_EVENTS_SIZE) {
                val removed = pendingEvents.poll()
                Log.w(TAG, "Pending events queue full ($MAX_PENDING_EVENTS_SIZE), removing oldest event: ${removed?.name}")
            }
            pendingEvents.add(QueuedEvent(eventName, safeParams))
            Log.w(TAG, "Runtime not ready. Queueing event: $eventName (queue size: ${pendingEvents.size})")
            return
        }

        // Exceptions from emit propagate to sendApplicationContextEvent, which logs them.
        context
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, safeParams)
    }

    private fun flushPendingEvents() {
        // If the runtime is still not ready, the events stay queued. Within this class, only
        // initialize() calls this method.
        if (!isRuntimeReady()) return
        
        // Drains until poll returns null. An event whose emit throws is logged and dropped, and
        // the loop continues with the next one.
        while (true) {
            val event = pendingEvents.poll() ?: break
            try {
                context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                    .emit(event.name, event.params)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to flush event ${event.name}: ${e.message}", e)
            }
        }
    }

    override fun initialize() {
        super.initialize()
        // Queued events are emitted before the watch checks are flushed. A failure in the second
        // step is logged, so initialize() still returns normally.
        flushPendingEvents()
        try {
            PhoneDataLayerListenerService.flushTaskChecks(context.applicationContext)
        } catch (e: Exception) {
            Log.e(TAG, "보관된 워치 체크 전달 실패: ${e.message}", e)
        }
    }

    override fun getName(): String {
        return "WatchModule"
    }

    override fun addListener(eventName: String?) {
        if (eventName != null) {
            listeners.add(eventName)
        }
    }

    override fun removeListeners(count: Double) {
        // toInt truncates, so 2.7 removes 2 names. take follows the set's insertion order, and a
        // count larger than the set clears it.
        val toRemove = listeners.take(count.toInt())
        listeners.removeAll(toRemove)
    }

    override fun startWearableActivity() {
        // All three activity calls do nothing when currentActivity is null or is not a
        // MainActivity.
        val activity = context.currentActivity
        if (activity is MainActivity) {
            activity.startWearableActivity()
        }
    }

    override fun sendCount() {
        val activity = context.currentActivity
        if (activity is MainActivity) {
            activity.sendCount()
        }
    }

    override fun getApplicationContext() {
        val activity = context.currentActivity
        if (activity is MainActivity) {
            activity.requestTimerData()
        }
    }

    /**
     * "application-context" 이벤트를 JS로 발송 (런타임 준비 전에는 대기열에 보관)
     */
    fun sendApplicationContextEvent(params: WritableMap?) {
        try {
            sendEvent(context, "application-context", params)
        } catch (e: Exception) {
            Log.e(TAG, "application-context 이벤트 발송 실패: ${e.message}", e)
        }
    }

    /**
     * Failures in building WatchData or in forwarding it are only logged. Nothing is reported back
     * to JS.
     */
    override fun sendRoutineData(data: ReadableMap) {
        try {
            // 1. ReadableMap -> WatchData 객체로 변환
            val watchData = WatchData(data)

            // 2. 현재 활성 MainActivity 접근
            val activity = context.currentActivity
            if (activity is MainActivity) {
                // 3. MainActivity로 데이터 전달
                activity.sendRoutineData(watchData)
            } else {
                Log.w(TAG, "[WATCH MODULE] ✗ currentActivity is not MainActivity, cannot send data")
            }
        } catch (e: Exception) {
            Log.e(TAG, "[WATCH MODULE] ✗ Failed to send routine data: ${e.message}", e)
        }
    }
}
