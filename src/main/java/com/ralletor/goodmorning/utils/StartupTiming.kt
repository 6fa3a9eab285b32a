package com.ralletor.goodmorning.utils

import android.app.Activity
import android.os.Process
import android.os.SystemClock
import android.view.ViewTreeObserver

/**
 * 시작 시간 측정용 기준 시각들을 [SystemClock.elapsedRealtime] 기준으로 기록합니다.
 *
 * - [appStartAnchorRealtimeMs] – [markAppStartAnchor] 가 호출된 시각.
 * - [firstFrameRealtimeMs] – 첫 프레임이 그려진 시각.
 * - [isBackgroundStart] – 백그라운드 시작인지 여부.
 */
object StartupTiming {
  /** 값이 기록되지 않았음을 나타냅니다. */
  const val UNSET: Long = -1L

  /** appStartAnchor 를 기록한 SystemClock.elapsedRealtime() 값. 기록되지 않았으면 [UNSET]. */
  @Volatile
  var appStartAnchorRealtimeMs: Long = UNSET
    private set

  /** 첫 프레임이 그려진 SystemClock.elapsedRealtime() 값. 기록되지 않았으면 [UNSET]. */
  @Volatile
  var firstFrameRealtimeMs: Long = UNSET
    private set

  /**
   * OS 가 프로세스를 시작한 elapsedRealtime ms. 조회에 실패하면 [UNSET].
   */
  val processStartRealtimeMs: Long
    get() =
      try {
        // This API exists from API 24. Catching Throwable also covers a missing method on older
        // devices.
        Process.getStartElapsedRealtime()
      } catch (_: Throwable) {
        UNSET
      }

  /** [markAppStartAnchor] 에 전달된 백그라운드 시작 여부. */
  @Volatile
  var isBackgroundStart: Boolean = false
    private set

  /** 백그라운드 시작 여부와 함께 현재 시각을 시작 기준으로 기록합니다. */
  fun markAppStartAnchor(isBackground: Boolean) {
    // Both fields are volatile and the flag is written first, so a reader that sees the anchor set
    // also sees this flag.
    isBackgroundStart = isBackground
    appStartAnchorRealtimeMs = SystemClock.elapsedRealtime()
  }

  /**
   * [Activity] 의 decor view 에 draw 리스너를 붙여 첫 프레임 시각을 [firstFrameRealtimeMs] 에 기록합니다.
   * 이미 기록되었으면 아무것도 하지 않습니다.
   */
  fun observeFirstFrame(activity: Activity) {
    if (firstFrameRealtimeMs != UNSET) return
    val decorView = activity.window?.decorView ?: return
    val observer = decorView.viewTreeObserver
    observer.addOnDrawListener(
      object : ViewTreeObserver.OnDrawListener {
        // onDraw fires on every frame until removal takes effect, so this flag limits the body to
        // one run per listener.
        private var recorded = false

        override fun onDraw() {
          if (recorded) return
          recorded = true
          if (firstFrameRealtimeMs == UNSET) {
            firstFrameRealtimeMs = SystemClock.elapsedRealtime()
          }
          // draw 중에는 리스너를 제거할 수 없으므로 다음 루프에서 제거합니다.
          decorView.post { runCatching { observer.removeOnDrawListener(this) } }
        }
      },
    )
  }
}
