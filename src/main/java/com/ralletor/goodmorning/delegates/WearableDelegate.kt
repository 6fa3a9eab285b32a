/*
 * Links the phone app to paired Wear OS devices over the Wearable Data Layer and passes what the
 * watch sends on to the React Native JavaScript side. Incoming "/timer" data items, or the same
 * fields arriving through sendEventFromBroadcast, become a payload map that is saved to activity
 * preferences and handed to sendEventWithRetry. sendEventWithRetry waits with backoff for a
 * ReactContext, then queues the payload and drains the queue through WatchModule or the device
 * event emitter; after ten failed waits it stores the payload as "pending_event" for
 * processEventsAsync to replay. Outgoing routine data is held in a queue until
 * initializeWearableClientsAsync creates the clients and sets the ready flag. onResume and onPause
 * or onDestroy add and remove the capability listener.
 */
package com.ralletor.goodmorning.delegates

import android.content.Context.MODE_PRIVATE
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.content.edit
import androidx.lifecycle.lifecycleScope
import com.ralletor.goodmorning.MainActivity
import com.ralletor.goodmorning.module.WatchModule
import com.ralletor.goodmorning.utils.device.watch.model.TimerData
import com.ralletor.goodmorning.watch.PhoneDataLayerListenerService
import com.ralletor.goodmorning.watch.WatchData
import com.ralletor.goodmorning.watch.WatchTaskCheckStore
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.CapabilityClient
import com.google.android.gms.wearable.CapabilityClient.FILTER_REACHABLE
import com.google.android.gms.wearable.CapabilityInfo
import com.google.android.gms.wearable.DataClient
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Date
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Owned by MainActivity, and every coroutine here runs in the activity's lifecycleScope, so
 * pending work is cancelled with the activity. Of the three listener callbacks, only onDataChanged
 * does any work.
 */
class WearableDelegate(private val activity: MainActivity) :
    DataClient.OnDataChangedListener,
    MessageClient.OnMessageReceivedListener,
    CapabilityClient.OnCapabilityChangedListener {

    /**
     * COUNT_PATH is written by both sendCount and requestTimerData. The two size caps are enforced
     * by dropping the oldest entry before a new one is added.
     */
    companion object {
        private const val TAG = "WearableDelegate"
        private const val ROUTINE_PATH = "/routine"
        private const val ROUTINE_KEY = "routine"
        private const val COUNT_PATH = "/count"
        private const val COUNT_KEY = "count"
        private const val WATCH_LOG_ACK_PATH = "/routine_log_ack"
        private const val WATCH_LOG_ACK_KEY = "watchLog"
        private const val WATCH_LOG_ACK_REQUEST = "watch_log_ack"
        private const val MAX_EVENT_QUEUE_SIZE = 50
        private const val MAX_PENDING_ROUTINE_QUEUE_SIZE = 50
    }

    /**
     * The queue drain reads only payload from this entry.
     */
    private data class PendingTimerEvent(
        val payload: WritableMap,
        val timestamp: Long,
        val retryCount: Int = 0
    )

    /**
     * timestamp records when the data was queued, and processPendingRoutineData drops entries
     * older than 30 seconds.
     */
    private data class PendingRoutineData(
        val watchData: WatchData,
        val timestamp: Long
    )

    /**
     * These three are assigned only inside initializeWearableClientsAsync. Every use is guarded by
     * isWearableClientInitialized, because reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var dataClient: DataClient
    private lateinit var messageClient: MessageClient
    internal lateinit var capabilityClient: CapabilityClient

    /**
     * Pre-incremented by both sendCount and sendRoutineDataInternal, so the two paths share one
     * sequence and each put carries a different value. The value lives only in memory and starts
     * again from 0 for each new delegate.
     */
    private var count = 0
    /**
     * A FIFO of payloads waiting for delivery to JavaScript. It is filled by sendEventWithRetry
     * and drained by processEventQueue.
     */
    private val eventQueue = ConcurrentLinkedQueue<PendingTimerEvent>()
    /**
     * Read and written only inside the synchronized processEventQueue.
     */
    private var isProcessingQueue = false

    /**
     * Written on an IO thread and read from the main thread and other threads, so volatile makes
     * the write visible everywhere.
     */
    @Volatile
    private var isWearableClientInitialized = false

    /**
     * Holds routine data sent before the Wearable clients exist, up to
     * MAX_PENDING_ROUTINE_QUEUE_SIZE entries.
     */
    private val pendingRoutineDataQueue = ConcurrentLinkedQueue<PendingRoutineData>()

    /**
     * The branch order matters: Int and Double are matched before the general Number branch, so
     * only other number types, such as Long or Float, reach the whole-number check below.
     */
    private fun listToWritableArray(list: List<*>): WritableArray {
        val array = Arguments.createArray()
        for (item in list) {
            when (item) {
                null -> array.pushNull()
                is String -> array.pushString(item)
                is Int -> array.pushInt(item)
                is Double -> array.pushDouble(item)
                is Boolean -> array.pushBoolean(item)
                is Map<*, *> -> {
                    // The keys are assumed to be strings, and the cast does not check them at this
                    // point.
                    @Suppress("UNCHECKED_CAST")
                    val map = mapToWritableMap(item as Map<String, Any?>)
                    array.pushMap(map)
                }
                is List<*> -> {
                    val nestedArray = listToWritableArray(item)
                    array.pushArray(nestedArray)
                }
                is Number -> {
                    // A value counts as whole when it survives a round trip through Int. For
                    // example, Long 5 gives 5.0 == 5.0, so pushInt(5) is used. Long 3000000000
                    // overflows toInt to -1294967296, the doubles differ, and the value is pushed
                    // as 3.0E9. Float 1.5 goes to pushDouble.
                    if (item.toDouble() == item.toInt().toDouble()) {
                        array.pushInt(item.toInt())
                    } else {
                        array.pushDouble(item.toDouble())
                    }
                }
                else -> Log.w(TAG, "[ARRAY CONVERSION] Unsupported type: ${item.javaClass.simpleName}")
            }
        }
        // Unsupported elements are logged and skipped, so the returned array can be shorter than
        // the input list, and later elements move to lower indices.
        return array
    }

    /**
     * Works the same way as listToWritableArray, but for keyed values. A key whose value has an
     * unsupported type is left out of the result entirely.
     */
    private fun mapToWritableMap(map: Map<String, Any?>): WritableMap {
        val writableMap = Arguments.createMap()
        for ((key, value) in map) {
            when (value) {
                null -> writableMap.putNull(key)
                is String -> writableMap.putString(key, value)
                is Int -> writableMap.putInt(key, value)
                is Double -> writableMap.putDouble(key, value)
                is Boolean -> writableMap.putBoolean(key, value)
                is Map<*, *> -> {
                    @Suppress("UNCHECKED_CAST")
                    val nestedMap = mapToWritableMap(value as Map<String, Any?>)
                    writableMap.putMap(key, nestedMap)
                }
                is List<*> -> {
                    val array = listToWritableArray(value)
                    writableMap.putArray(key, array)
                }
                is Number -> {
                    // Same whole-number rule as in arrays. For example, Short 7 is stored with
                    // putInt(7).
                    if (value.toDouble() == value.toInt().toDouble()) {
                        writableMap.putInt(key, value.toInt())
                    } else {
                        writableMap.putDouble(key, value.toDouble())
                    }
                }
                else -> Log.w(TAG, "[MAP CONVERSION] Unsupported type for key '$key': ${value.javaClass.simpleName}")
            }
        }
        return writableMap
    }

    /**
     * Gson reads untyped JSON numbers as Double, so numeric fields reach the Double branch of
     * mapToWritableMap. Any failure returns null, including malformed JSON or the JSON literal
     * null, which makes mapToWritableMap throw on a null argument. The caller then sends the event
     * without a timer.
     */
    private fun parseTimerDataFromJson(json: String): TimerData? {
        return try {
            val map = Gson().fromJson<Map<String, Any?>>(
                json,
                object : TypeToken<Map<String, Any?>>() {}.type
            )
            val writableMap = mapToWritableMap(map)
            // routineId is read inside the try, so any exception that accessor throws is caught
            // and turned into a null result.
            TimerData(writableMap).also { timerData ->
                timerData.routineId
            }
        } catch (e: Exception) {
            Log.e(TAG, "[PARSE JSON] ✗ Failed to parse TimerData: ${e.message}", e)
            null
        }
    }

    /**
     * Synchronized on the delegate instance, so only one thread drains at a time. Peeking before
     * polling keeps a failed event at the head, which preserves order and retries it on the next
     * drain, started by a later sendEventWithRetry or by processEventsAsync.
     */
    @Synchronized
    private fun processEventQueue() {
        // 이미 처리 중이면 스킵
        if (isProcessingQueue) {
            return
        }

        // ReactContext 상태 확인
        if (activity.currentReactContext == null) {
            // Events stay queued and are sent on a later drain once a context exists.
            Log.w(TAG, "[EVENT QUEUE] ReactContext not ready, waiting...")
            return
        }

        isProcessingQueue = true

        while (eventQueue.isNotEmpty()) {
            val queuedEvent = eventQueue.peek() ?: break
            val success = trySendEventDirect(queuedEvent.payload)
            if (success) {
                eventQueue.poll() // 전송 성공 시 큐에서 제거
            } else {
                // Stops at the first failure, so later events wait behind the failed one instead
                // of being sent out of order.
                break
            }
        }

        isProcessingQueue = false
    }

    /**
     * Starts the listener service and, two seconds later, logs a warning if no node is connected.
     * The result is only logged and is not stored. The startService call is wrapped because
     * Android can refuse to start services while the app is in the background.
     */
    fun initializeWearDebug() {
        try {
            val dataLayerServiceIntent = Intent(activity, PhoneDataLayerListenerService::class.java)
            activity.startService(dataLayerServiceIntent)
        } catch (e: Exception) {
            Log.e(TAG, "✗ Failed to start PhoneDataLayerListenerService: ${e.message}", e)
        }

        activity.lifecycleScope.launch(Dispatchers.IO) {
            try {
                delay(2000) // 2초 대기
                val nodeClient = Wearable.getNodeClient(activity.applicationContext)
                // Tasks.await blocks the thread, which is why this runs on Dispatchers.IO.
                val nodes = Tasks.await(nodeClient.connectedNodes)
                if (nodes.isEmpty()) {
                    Log.w(TAG, "⚠️ No Wear devices connected!")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to check Wear connection: ${e.message}", e)
            }
        }
    }

    /**
     * A fire-and-forget write on IO. The androidx edit block applies changes asynchronously, so
     * callers cannot tell when the data is stored.
     */
    private fun saveTimerData(timerData: TimerData?, timestamp: Long, request: String?) {
        activity.lifecycleScope.launch(Dispatchers.IO) {
            try {
                val sharedPref = activity.getPreferences(MODE_PRIVATE)
                val timerJson = timerData?.let { Gson().toJson(it) }
                sharedPref.edit {
                    // Removing first means a null timer clears any earlier saved timer instead of
                    // leaving it in place. A null request passed to putString removes the key as
                    // well.
                    remove("timer")
                    timerJson?.let { putString("timer", it) }
                    putLong("timestamp", timestamp)
                    putString("request", request)
                }
            } catch (e: Exception) {
                Log.e(TAG, "[SAVE TIMER] ✗ Failed to save: ${e.message}", e)
            }
        }
    }

    /**
     * Only one pending event is kept: a second save overwrites the first. The save time becomes
     * the timestamp used for the five-minute expiry in processPendingEvent.
     */
    private fun savePendingEvent(payload: WritableMap) {
        activity.lifecycleScope.launch(Dispatchers.IO) {
            try {
                val sharedPref = activity.getPreferences(MODE_PRIVATE)
                val payloadMap = payload.toHashMap()
                val payloadJson = Gson().toJson(payloadMap)
                sharedPref.edit {
                    putString("pending_event", payloadJson)
                    putLong("pending_event_timestamp", System.currentTimeMillis())
                }
            } catch (e: Exception) {
                Log.e(TAG, "[SAVE PENDING] ✗ Failed to save: ${e.message}", e)
            }
        }
    }

    /**
     * Each entry is polled before it is sent, so a failed send is not queued again. Example: an
     * entry queued at time t and processed at t+31000 has ageMs 31000, which is over 30000, so it
     * is skipped. The catch also covers the CancellationException that sendRoutineDataInternal
     * rethrows.
     */
    internal fun processPendingRoutineData() {
        if (!isWearableClientInitialized || pendingRoutineDataQueue.isEmpty()) return

        // 큐에 있는 데이터를 모두 처리
        while (pendingRoutineDataQueue.isNotEmpty()) {
            val pendingData = pendingRoutineDataQueue.poll() ?: break

            // 30초 이상 된 데이터는 무시 (stale)
            val ageMs = System.currentTimeMillis() - pendingData.timestamp
            if (ageMs > 30000) {
                Log.w(TAG, "[PENDING QUEUE] Skipping stale data (${ageMs}ms old)")
                continue
            }

            try {
                sendRoutineDataInternal(pendingData.watchData)
            } catch (e: Exception) {
                Log.e(TAG, "[PENDING QUEUE] ✗ Failed to process pending data: ${e.message}", e)
            }
        }
    }

    internal fun sendEventWithRetry(payload: WritableMap, retryCount: Int) {
        // The backoff doubles and is capped at four shifts. retryCount 0, 1, 2 and 3 give 500,
        // 1000, 2000 and 4000 ms, and 4 or more gives 8000 ms. Ten waits, for retryCount 0 through
        // 9, add up to 55500 ms before retryCount 10 saves the payload.
        val delayMs = (500L * (1L shl minOf(retryCount, 4)))

        if (activity.currentReactContext == null) {
            if (retryCount >= 10) {
                Log.e(TAG, "ReactContext 활성화 실패. 최대 재시도 횟수(10) 초과")
                savePendingEvent(payload)
                return
            }

            Log.w(TAG, "ReactContext가 비활성 상태입니다. ${delayMs}ms 후 재시도 (${retryCount + 1}/10)")

            // Only the first attempt asks the activity to build the context, so later retries do
            // not repeat the request.
            if (retryCount == 0) {
                try {
                    activity.createReactContextInBackground()
                } catch (e: Exception) {
                    Log.w(TAG, "ReactContext 강제 활성화 실패: ${e.message}")
                }
            }

            // The wait happens on IO and the retry runs back on Main. Because the job belongs to
            // lifecycleScope, destroying the activity cancels any remaining retries.
            activity.lifecycleScope.launch(Dispatchers.IO) {
                delay(delayMs)
                withContext(Dispatchers.Main) {
                    if (isActive) {
                        sendEventWithRetry(payload, retryCount + 1)
                    } else {
                        Log.w(TAG, "Coroutine cancelled, stopping retry")
                    }
                }
            }
            return
        }

        // With a context present, the payload joins the queue and a drain starts at once. When the
        // queue already holds 50 events, the oldest one is discarded first.
        try {
            // 이벤트를 큐에 추가 (최대 크기 제한)
            if (eventQueue.size >= MAX_EVENT_QUEUE_SIZE) {
                eventQueue.poll()
                Log.w(TAG, "[EVENT QUEUE] Queue full ($MAX_EVENT_QUEUE_SIZE), removing oldest event")
            }

            eventQueue.offer(PendingTimerEvent(payload, System.currentTimeMillis(), retryCount))
            processEventQueue() // 큐 처리 시작

        } catch (e: Exception) {
            // The result of this fallback send is not checked.
            Log.e(TAG, "이벤트 큐 추가 실패: ${e.message}", e)
            // 폴백: 직접 전송 시도
            trySendEventDirect(payload)
        }
    }

    /**
     * Ack requests are sent to their own path. Every other request is wrapped with the next count
     * under ROUTINE_PATH. setUrgent asks the Data Layer to sync right away instead of batching.
     * The returned Task is not awaited, so only exceptions thrown synchronously are caught.
     * CancellationException is rethrown to the caller.
     */
    private fun sendRoutineDataInternal(watchData: WatchData) {
        if (watchData.request == WATCH_LOG_ACK_REQUEST) {
            sendWatchLogAckInternal(watchData)
            return
        }
        try {
            val putDataMapReq = PutDataMapRequest.create(ROUTINE_PATH).apply {
                dataMap.putInt(COUNT_KEY, ++count)
                dataMap.putDataMap(ROUTINE_KEY, watchData.getDataMap())
            }
            val putDataReq = putDataMapReq.asPutDataRequest().setUrgent()
            dataClient.putDataItem(putDataReq)
        } catch (cancellationException: CancellationException) {
            throw cancellationException
        } catch (e: Exception) {
            Log.e(TAG, "[SEND ROUTINE] ✗ Saving DataItem failed: $e", e)
        }
    }

    /**
     * Skips null or blank logs. The current time is added so that sending the same log string
     * twice still changes the data item.
     */
    private fun sendWatchLogAckInternal(watchData: WatchData) {
        val watchLog = watchData.watchLog
        if (watchLog.isNullOrBlank()) {
            Log.w(TAG, "[SEND ACK] 빈 ack 는 보내지 않는다")
            return
        }
        try {
            val putDataMapReq = PutDataMapRequest.create(WATCH_LOG_ACK_PATH).apply {
                dataMap.putString(WATCH_LOG_ACK_KEY, watchLog)
                dataMap.putLong("timestamp", System.currentTimeMillis())
            }
            val putDataReq = putDataMapReq.asPutDataRequest().setUrgent()
            dataClient.putDataItem(putDataReq)
        } catch (cancellationException: CancellationException) {
            throw cancellationException
        } catch (e: Exception) {
            Log.e(TAG, "[SEND ACK] ✗ Saving DataItem failed: $e", e)
        }
    }

    /**
     * Tries WatchModule first and falls back to the RCTDeviceEventEmitter under the event name
     * "application-context". A true result means one path completed without throwing.
     */
    private fun trySendEventDirect(payload: WritableMap): Boolean {
        val reactContext = activity.currentReactContext
        if (reactContext == null) {
            Log.w(TAG, "[SEND EVENT] ReactContext is null")
            return false
        }
        if (!WatchModule.isInstanceReady()) {
            Log.w(TAG, "[SEND EVENT] WatchModule not ready yet, trying direct send")
        } else {
            val moduleSent = WatchModule.sendApplicationContextEventStatic(payload)
            if (moduleSent) {
                return true
            } else {
                Log.w(TAG, "[SEND EVENT] WatchModule send failed, falling back to direct send")
            }
        }
        try {
            val emitter = reactContext.getJSModule(
                DeviceEventManagerModule.RCTDeviceEventEmitter::class.java
            )
            emitter?.emit("application-context", payload)
            return true
        } catch (e: Exception) {
            Log.e(TAG, "[SEND EVENT] ✗ Direct send failed: ${e.message}", e)
            return false
        }
    }

    /**
     * 백그라운드 스레드에서 Wearable 클라이언트 초기화
     * Dispatchers.IO에서 실행하여 메인 스레드 블로킹 방지
     */
    fun initializeWearableClientsAsync() {
        // The client fields are assigned before the volatile flag is set, so any thread that sees
        // the flag as true also sees all three clients.
        val context = activity.applicationContext
        activity.lifecycleScope.launch(Dispatchers.IO) {
            try {
                dataClient = Wearable.getDataClient(context)
                messageClient = Wearable.getMessageClient(context)
                capabilityClient = Wearable.getCapabilityClient(context)

                // 초기화 완료 플래그 설정
                isWearableClientInitialized = true

                // 리스너 등록은 다시 메인 스레드로 복귀
                withContext(Dispatchers.Main) {
                    if (isActive) {
                        try {
                            // Registered on every onResume and removed in onPause or onDestroy.
                            capabilityClient.addListener(this@WearableDelegate, Uri.parse("wear://"), FILTER_REACHABLE)
                        } catch (e: Exception) {
                            Log.e(TAG, "[WEARABLE INIT] ✗ Failed to add capability listener: ${e.message}", e)
                        }

                        // 초기화 완료 후 큐에 쌓인 데이터 처리
                        processPendingRoutineData()
                    } else {
                        Log.w(TAG, "[WEARABLE INIT] Coroutine cancelled, skipping listener registration")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "[WEARABLE INIT] ✗ Failed to initialize Wearable clients: ${e.message}", e)
            }
        }
    }

    /**
     * The saved preference event is replayed first and the in-memory queue is drained after it,
     * both on IO after a 100 ms pause.
     */
    fun processEventsAsync() {
        activity.lifecycleScope.launch(Dispatchers.IO) {
            try {
                // 짧은 대기 후 이벤트 처리
                delay(100)
                // 저장된 대기 이벤트 처리
                processPendingEvent()
                // 이벤트 큐 처리
                processEventQueue()
            } catch (e: Exception) {
                Log.e(TAG, "✗ Failed to process events: ${e.message}", e)
            }
        }
    }

    /**
     * Replays the single stored event. An event that is 240000 ms old is replayed, while one that
     * is 300000 ms old or older is deleted without being sent. Gson reads this untyped map with
     * numbers as Double, and top-level numbers are written with putDouble, so no integer detection
     * happens at this level.
     */
    private fun processPendingEvent() {
        try {
            val sharedPref = activity.getPreferences(MODE_PRIVATE)
            val pendingEventJson = sharedPref.getString("pending_event", null)
            val timestamp = sharedPref.getLong("pending_event_timestamp", 0L)

            if (pendingEventJson != null && timestamp > 0) {
                val ageMs = System.currentTimeMillis() - timestamp

                // 5분 이상 된 이벤트는 폐기
                if (ageMs >= 300000) {
                    sharedPref.edit {
                        remove("pending_event")
                        remove("pending_event_timestamp")
                    }
                    return
                }

                val gson = Gson()
                @Suppress("UNCHECKED_CAST")
                val payloadMap = gson.fromJson(pendingEventJson, Map::class.java) as Map<String, Any?>

                // Values of unsupported types are dropped here without a log entry, unlike in
                // mapToWritableMap.
                val writableMap = Arguments.createMap().apply {
                    payloadMap.forEach { (key, value) ->
                        when (value) {
                            is String -> putString(key, value)
                            is Number -> putDouble(key, value.toDouble())
                            is Boolean -> putBoolean(key, value)
                            is Map<*, *> -> {
                                @Suppress("UNCHECKED_CAST")
                                val nestedMap = value as Map<String, Any?>
                                val nestedWritableMap = Arguments.createMap().apply {
                                    nestedMap.forEach { (nestedKey, nestedValue) ->
                                        when (nestedValue) {
                                            null -> putNull(nestedKey)
                                            is String -> putString(nestedKey, nestedValue)
                                            is Number -> putDouble(nestedKey, nestedValue.toDouble())
                                            is Boolean -> putBoolean(nestedKey, nestedValue)
                                            is Map<*, *> -> putMap(nestedKey, mapToWritableMap(@Suppress("UNCHECKED_CAST") (nestedValue as Map<String, Any?>)))
                                            is List<*> -> putArray(nestedKey, listToWritableArray(nestedValue))
                                        }
                                    }
                                }
                                putMap(key, nestedWritableMap)
                            }
                            null -> putNull(key)
                            is List<*> -> putArray(key, listToWritableArray(value))
                        }
                    }
                }

                // The stored copy is removed right after hand-off. sendEventWithRetry keeps the
                // payload and can store it again after another ten failed waits.
                sendEventWithRetry(writableMap, 0)

                // 재시도했으므로 저장된 데이터는 삭제
                sharedPref.edit {
                    remove("pending_event")
                    remove("pending_event_timestamp")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "대기 중인 이벤트 처리 실패: ${e.message}")
        }
    }

    /**
     * Client setup also triggers the flush of queued routine data once it finishes.
     */
    fun onResume() {
        // Wearable 클라이언트 초기화 (비동기)
        // 초기화 완료 후 큐에 쌓인 데이터는 initializeWearableClientsAsync 내부에서 처리됨
        initializeWearableClientsAsync()
    }

    /**
     * Removal runs in a coroutine and only if the clients were created, because capabilityClient
     * is lateinit.
     */
    fun onPause() {
        activity.lifecycleScope.launch(Dispatchers.IO) {
            if (isWearableClientInitialized) {
                runCatching {
                    capabilityClient.removeListener(this@WearableDelegate)
                    Log.d(TAG, "[WEARABLE LIFECYCLE] Capability listener removed")
                }.onFailure { e ->
                    Log.e(TAG, "[WEARABLE LIFECYCLE] ✗ Failed to remove capability listener: ${e.message}", e)
                }
            }
        }
    }

    /**
     * Runs synchronously, because lifecycleScope is cancelled on destroy and a newly launched
     * coroutine would not run.
     */
    fun onDestroy() {
        // 코루틴 없이 즉시 실행
        if (isWearableClientInitialized) {
            runCatching {
                capabilityClient.removeListener(this@WearableDelegate)
                Log.d(TAG, "[WEARABLE LIFECYCLE] Capability listener removed in onDestroy")
            }.onFailure { e ->
                Log.e(TAG, "[WEARABLE LIFECYCLE] ✗ Failed to remove capability listener in onDestroy: ${e.message}", e)
            }
        }
    }

    override fun onCapabilityChanged(capabilityInfo: CapabilityInfo) {}

    /**
     * Only TYPE_CHANGED events are read, and deletions are ignored. Of the paths matched below,
     * only "/timer" leads to further work.
     */
    override fun onDataChanged(dataEvents: DataEventBuffer) {
        for (event in dataEvents) {
            if (event.type == DataEvent.TYPE_CHANGED) {
                val item = event.dataItem
                when (item.uri.path) {
                    COUNT_PATH -> {
                        val dataMap = DataMapItem.fromDataItem(item).dataMap
                    }

                    ROUTINE_PATH -> {
                        val dataMap = DataMapItem.fromDataItem(item).dataMap
                    }

                    "/timer" -> {
                        val dataMap = DataMapItem.fromDataItem(item).dataMap
                        val request = dataMap.getString("request")
                        // A task_check item is merged into the store and flushed, and continue
                        // then moves on to the next event without emitting anything to JavaScript.
                        if (request == "task_check") {
                            val context = activity.applicationContext
                            WatchTaskCheckStore.merge(
                                context,
                                dataMap.getString("taskChecks")
                            )
                            PhoneDataLayerListenerService.flushTaskChecks(context)
                            continue
                        }
                        // 루틴(타이머) 완료 또는 watchLog ack 수신
                        val timerDataMap = dataMap.getDataMap("timer")
                        val timerData = if (timerDataMap != null) TimerData(timerDataMap) else null
                        // DataMap.getLong returns 0 when the key is missing.
                        val timestamp = dataMap.getLong("timestamp")
                        val watchLog = dataMap.getString("watchLog")
                        sendEvent(timerData, timestamp, request, watchLog)
                    }
                }
            }
        }
    }

    override fun onMessageReceived(messageEvent: MessageEvent) {}

    /**
     * Builds the JavaScript payload, saves it to preferences, and starts delivery. The timestamp
     * is sent as a double because WritableMap has no long type. Millisecond epoch values are well
     * below 2^53, so they convert exactly. A null request is written as a null field.
     */
    fun sendEvent(timerData: TimerData?, timestamp: Long, request: String?, watchLog: String?) {
        try {
            val payload = Arguments.createMap()
            if (timerData != null) {
                payload.putMap("timer", timerData.getWritableMap())
            }
            payload.putDouble("timestamp", timestamp.toDouble())
            payload.putString("request", request)
            if (watchLog != null) {
                payload.putString("watchLog", watchLog)
            }

            // The save is asynchronous and does not depend on whether delivery succeeds.
            saveTimerData(timerData, timestamp, request)
            sendEventWithRetry(payload, 0)
        } catch (e: Exception) {
            Log.e(TAG, "sendEvent 에러: ${e.message}", e)
        }
    }

    /**
     * If the JSON cannot be parsed, the event is still sent, just without a timer.
     */
    fun sendEventFromBroadcast(timerJson: String?, timestamp: Long, request: String?, watchLog: String?) {
        val timerData = timerJson?.let { parseTimerDataFromJson(it) }
        sendEvent(timerData, timestamp, request, watchLog)
    }

    /**
     * Example: with 50 entries already queued, the oldest is dropped and the new one is added, so
     * the queue stays at 50 until the clients are ready.
     */
    fun sendRoutineData(watchData: WatchData) {
        // 초기화되지 않았으면 큐에 저장 (최대 크기 제한)
        if (!isWearableClientInitialized) {
            if (pendingRoutineDataQueue.size >= MAX_PENDING_ROUTINE_QUEUE_SIZE) {
                pendingRoutineDataQueue.poll() // 오래된 것 제거
                Log.w(TAG, "[SEND ROUTINE] Queue full ($MAX_PENDING_ROUTINE_QUEUE_SIZE), removing oldest item")
            }

            pendingRoutineDataQueue.offer(PendingRoutineData(watchData, System.currentTimeMillis()))
            Log.w(TAG, "[SEND ROUTINE] Wearable client not ready yet - queued (queue size: ${pendingRoutineDataQueue.size})")
            return
        }

        sendRoutineDataInternal(watchData)
    }

    /**
     * Writes the current time in milliseconds as a Long under the same key that sendCount writes
     * as an Int. Exceptions other than cancellation are caught and not logged.
     */
    fun requestTimerData() {
        if (!isWearableClientInitialized) {
            Log.w(TAG, "requestTimerData: Wearable client not ready, skipping.")
            return
        }

        try {
            val putDataMapReq = PutDataMapRequest.create(COUNT_PATH).apply {
                dataMap.putLong(COUNT_KEY, Date().time)
            }
            val putDataReq = putDataMapReq.asPutDataRequest().setUrgent()
            dataClient.putDataItem(putDataReq)
        } catch (cancellationException: CancellationException) {
            throw cancellationException
        } catch (e: Exception) {
            e.toString()
        }
    }

    /**
     * Sends the next shared count value. When the clients are not ready, the call is skipped and
     * the count is not incremented.
     */
    fun sendCount() {
        if (!isWearableClientInitialized) {
            Log.w(TAG, "sendCount: Wearable client not ready, skipping.")
            return
        }

        try {
            val putDataMapReq = PutDataMapRequest.create(COUNT_PATH).apply {
                dataMap.putInt(COUNT_KEY, ++count)
            }
            val putDataReq = putDataMapReq.asPutDataRequest().setUrgent()
            dataClient.putDataItem(putDataReq)
        } catch (cancellationException: CancellationException) {
            throw cancellationException
        } catch (e: Exception) {
            e.toString()
        }
    }

    /**
     * Tasks.await blocks, and it throws when called on the main thread. The catch below logs that
     * case.
     */
    fun startWearableActivity() {
        if (!isWearableClientInitialized) {
            Log.w(TAG, "startWearableActivity: Wearable client not ready, skipping.")
            return
        }

        try {
            // Ask every reachable node with the "wear" capability to start its activity
            val capabilityInfo = Tasks.await(
                capabilityClient.getCapability("wear", FILTER_REACHABLE)
            )
            val watchNodes = capabilityInfo.nodes
            // Nodes are messaged one at a time with an empty payload. A failure on one node ends
            // the loop through the catch, so the remaining nodes get no message.
            watchNodes.forEach { node ->
                Tasks.await(
                    messageClient.sendMessage(
                        node.id,
                        "/start-activity",
                        ByteArray(0)
                    )
                )
            }
        } catch (cancellationException: CancellationException) {
            throw cancellationException
        } catch (e: Exception) {
            Log.e(TAG, "startWearableActivity failed: ${e.message}", e)
        }
    }
}
