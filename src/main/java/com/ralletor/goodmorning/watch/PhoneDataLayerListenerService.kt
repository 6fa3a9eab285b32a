/*
 * Receives Wearable data-layer changes from the watch on the phone side and passes them on toward
 * React Native. A changed item on the timer path is first checked for a task-check payload, which
 * is merged into WatchTaskCheckStore and flushed through WatchModule when it is ready, so checks
 * are kept while RN is down. Other timer items are sent straight to WatchModule, with a
 * package-scoped broadcast as fallback when that send fails, and count items are rebroadcast
 * inside the app. Apart from task checks, events arriving while WatchModule is not ready are
 * dropped.
 */
package com.ralletor.goodmorning.watch

import android.content.Context
import android.content.Intent
import android.util.Log

import com.ralletor.goodmorning.module.WatchModule
import com.ralletor.goodmorning.utils.device.watch.model.TimerData
import com.facebook.react.bridge.Arguments
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataItem
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.WearableListenerService

import java.util.ConcurrentModificationException

import org.json.JSONObject

class PhoneDataLayerListenerService : WearableListenerService() {
  
  companion object {
    private const val TAG = "PhoneDataListener"
    private const val TIMER_PATH = "/timer"
    private const val COUNT_PATH = "/count"
    
    // Broadcast action for timer updates
    const val ACTION_TIMER_UPDATE = "com.ralletor.goodmorning.WATCH_TIMER_UPDATE"
    const val EXTRA_TIMER_DATA = "timer_data"
    const val EXTRA_TIMESTAMP = "timestamp"
    const val EXTRA_REQUEST = "request"
    const val EXTRA_WATCH_LOG = "watch_log"
    
    /**
     * WatchModule 이 준비되어 있으면 저장된 체크 상태를 RN 으로 전달.
     * 전달에 실패하면 보관을 유지한다.
     */
    fun flushTaskChecks(context: Context) {
      // An empty store returns at once, so repeated calls cost nothing and never touch
      // WatchModule.
      if (WatchTaskCheckStore.isEmpty(context)) return
      if (!WatchModule.isInstanceReady()) {
        Log.w(TAG, "[TASK CHECK] RN 미준비 — 보관 유지, 다음 기회에 전달")
        return
      }
      // A null payload ends the flush without clearing the store.
      val payload = WatchTaskCheckStore.buildPayload(context) ?: return
      val sent = WatchModule.sendApplicationContextEventStatic(payload)
      // The store is cleared only after a successful send, so a skipped or failed delivery keeps
      // the checks for the next flushTaskChecks call.
      if (sent) {
        WatchTaskCheckStore.clear(context)
      } else {
        Log.w(TAG, "[TASK CHECK] 전달 실패 — 보관 유지")
      }
    }
  }
  
  override fun onCreate() {
    super.onCreate()
  }
  
  override fun onDataChanged(dataEvents: DataEventBuffer) {
    super.onDataChanged(dataEvents)
    
    // RN 미준비여도 완료 체크는 저장소에 보관하고, 나머지 이벤트는 건너뛴다.
    val isInstanceReady = WatchModule.isInstanceReady()
    // Readiness is read once before the loop, so every event in this batch is judged against the
    // same snapshot even if WatchModule becomes ready partway through.
    if (!isInstanceReady) {
      Log.w(TAG, "[RUNTIME CHECK] React Native not ready — 체크는 저장 후 나중에 전달한다")
    }

    try {
      val iterator = dataEvents.iterator()
      while (iterator.hasNext()) {
        val event = iterator.next()

        if (event.type == DataEvent.TYPE_CHANGED) {
          val item = event.dataItem
          val path = item.uri.path

          // 1순위: 완료 체크 — RN 상태와 무관하게 즉시 저장해 유실 방지
          if (path == TIMER_PATH && handleTaskCheckIfPresent(item)) {
            continue
          }
          // RN 미준비 - 보관하지 않고 버림
          if (!isInstanceReady) {
            Log.w(TAG, "[RUNTIME CHECK] RN 미준비 — $path 이벤트는 건너뛴다")
            continue
          }
          when (path) {
            TIMER_PATH -> handleTimerData(item)
            COUNT_PATH -> handleCountData(item)
            else -> Log.w(TAG, "[UNKNOWN PATH] Unhandled path: $path")
          }
        } else if (event.type == DataEvent.TYPE_DELETED) {
          event.dataItem.uri.toString()
        }
      }
    } catch (e: ConcurrentModificationException) {
      Log.e(TAG, "[CONCURRENT ERROR] ConcurrentModificationException during data processing", e)
    } catch (e: Exception) {
      Log.e(TAG, "[ERROR] Unexpected error during data processing", e)
    }
  }
  
  override fun onMessageReceived(messageEvent: MessageEvent) {
    super.onMessageReceived(messageEvent)
  }
  
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    return super.onStartCommand(intent, flags, startId)
  }
  
  /**
   * 워치에서 온 DataItem 에 task_check 페이로드가 있으면 체크 저장소에 합쳐 둔다.
   * (RN 미준비여도 안전하게 보관 - 이후 flushTaskChecks 로 전송)
   * @return true 면 체크 페이로드로 처리되어 이벤트가 완전히 소모됨
   */
  private fun handleTaskCheckIfPresent(dataItem: DataItem): Boolean {
    // A parse failure returns false, so the item is not consumed and goes on to the normal timer
    // handling.
    val dataMap = try {
      DataMapItem.fromDataItem(dataItem).dataMap
    } catch (e: Exception) {
      Log.e(TAG, "[TASK CHECK] DataMap 파싱 실패: ${e.message}", e)
      return false
    }
    // Only request "task_check" marks the item as a task check; any other or missing request
    // leaves it for handleTimerData.
    if (dataMap.getString(EXTRA_REQUEST) != "task_check") return false

    // getString gives null when the key is absent, and that null is passed to merge unchanged.
    val taskChecks = dataMap.getString("taskChecks")
    WatchTaskCheckStore.merge(applicationContext, taskChecks)
    // RN 준비 시 즉시 전송 시도 (실패하면 보관 유지)
    flushTaskChecks(applicationContext)
    return true
  }

  private fun handleTimerData(dataItem: DataItem) {
    try {
      val dataMap = DataMapItem.fromDataItem(dataItem).dataMap
      val timerDataMap = dataMap.getDataMap("timer")
      // A missing timestamp becomes 0, which is then forwarded as-is on both the direct and
      // broadcast routes.
      val timestamp = dataMap.getLong("timestamp", 0)
      val request = dataMap.getString("request")
      val watchLog = dataMap.getString("watchLog")
      
      // A malformed timer map yields null instead of aborting, so the event still goes out with
      // timestamp, request and watchLog but no timer.
      val timerData = if (timerDataMap != null) {
        try {
          TimerData(timerDataMap)
        } catch (e: Exception) {
          Log.e(TAG, "[TIMER DATA] Failed to parse TimerData: ${e.message}", e)
          null
        }
      } else {
        null
      }
      
      // 직접 RN 전송 시도
      val directSendSuccess = sendEventDirectlyToReactNative(timerData, timestamp, request, watchLog)
      
      // This branch runs both when WatchModule is not ready and when
      // sendApplicationContextEventStatic reports failure.
      if (!directSendSuccess) {
        Log.w(TAG, "[DIRECT SEND] ✗ React Native not ready, sending broadcast as fallback")
        
        // Broadcast로 RN에 전달 (fallback)
        val broadcastIntent = Intent(ACTION_TIMER_UPDATE).apply {
          putExtra(EXTRA_TIMESTAMP, timestamp)
          putExtra(EXTRA_REQUEST, request)
          putExtra(EXTRA_WATCH_LOG, watchLog)
          
          // The timer_data extra is added only when TimerData was parsed; receivers must handle
          // its absence.
          timerData?.let { data ->
            try {
              val jsonString = timerDataToJson(data)
              putExtra(EXTRA_TIMER_DATA, jsonString)
            } catch (e: Exception) {
              Log.e(TAG, "[BROADCAST] Failed to serialize TimerData: ${e.message}", e)
            }
          }
        }
        // Setting the package limits delivery to receivers in this app.
        broadcastIntent.setPackage(packageName)
        sendBroadcast(broadcastIntent)
      }
      
    } catch (e: Exception) {
      Log.e(TAG, "[TIMER PATH] ✗ Failed to handle timer data: ${e.message}", e)
    }
  }
  
  private fun handleCountData(dataItem: DataItem) {
    try {
      val dataMap = DataMapItem.fromDataItem(dataItem).dataMap
      // A missing count key is sent as 0, indistinguishable from a real zero.
      val count = dataMap.getLong("count", 0)

      // 앱 내부 브로드캐스트로 카운트 전달
      val intent = Intent("com.ralletor.goodmorning.WATCH_COUNT_UPDATE")
      intent.putExtra("count", count)
      intent.setPackage(packageName)
      sendBroadcast(intent)
    } catch (e: Exception) {
      Log.e(TAG, "[COUNT PATH] ✗ Failed to handle count data: ${e.message}", e)
    }
  }
  
  /**
   * WatchModule이 초기화되어 있으면 직접 이벤트 전송 (싱글톤 방식)
   */
  private fun sendEventDirectlyToReactNative(
    timerData: TimerData?, 
    timestamp: Long, 
    request: String?, 
    watchLog: String?
  ): Boolean {
    return try {
      // Checked again here, because the readiness snapshot in onDataChanged may be stale by the
      // time this runs.
      if (!WatchModule.isInstanceReady()) {
        Log.w(TAG, "[DIRECT SEND] WatchModule not ready")
        return false
      }
      
      // WritableMap 생성
      val jsMap = Arguments.createMap()
      
      // TimerData를 JavaScript 객체로 변환 (null이 아닌 경우에만)
      if (timerData != null) {
        val timerMap = timerData.getWritableMap()
        jsMap.putMap("timer", timerMap)
      }
      
      // 기타 데이터 추가
      jsMap.putDouble("timestamp", timestamp.toDouble())
      jsMap.putString("request", request)
      if (watchLog != null) {
        jsMap.putString("watchLog", watchLog)
      }
      
      // The send result becomes this method's result, which decides whether handleTimerData falls
      // back to a broadcast.
      WatchModule.sendApplicationContextEventStatic(jsMap)
    } catch (e: Exception) {
      Log.e(TAG, "[DIRECT SEND] Failed: ${e.message}", e)
      false
    }
  }
  
  private fun timerDataToJson(timerData: TimerData): String {
    return try {
      // Null fields are replaced with defaults (for example, a null leftSecond becomes 0.0), so a
      // successful result always carries all nine keys; an exception yields "{}".
      val json = JSONObject()
      json.put("routineId", timerData.routineId ?: "")
      json.put("currentIndex", timerData.currentIndex ?: 0)
      json.put("play", timerData.play ?: false)
      json.put("end", timerData.end ?: false)
      json.put("done", timerData.done ?: false)
      json.put("startTime", timerData.startTime ?: 0L)
      json.put("endTime", timerData.endTime ?: 0L)
      json.put("leftSecond", timerData.leftSecond ?: 0.0)
      json.put("timerSecond", timerData.timerSecond ?: 0)
      
      json.toString()
    } catch (e: Exception) {
      Log.e(TAG, "[JSON] Failed to serialize TimerData: ${e.message}", e)
      "{}"
    }
  }
  
  override fun onDestroy() {
    super.onDestroy()
  }
}
