package com.ralletor.goodmorning.utils

import android.os.Build

/**
 * Android 12(S) 이상에서만 스플래시 종료 애니메이션 정리를 실행하는 가드입니다.
 * 정리 중 발생한 예외는 `onFailure` 로 전달되고 호출자에게 던져지지 않습니다.
 */
object SplashExitAnimationGuard {
  fun shouldClear(sdkInt: Int): Boolean = sdkInt >= Build.VERSION_CODES.S

  fun clearIfNeeded(
    sdkInt: Int,
    onFailure: (Throwable) -> Unit = {},
    clear: () -> Unit,
  ): Boolean {
    if (!shouldClear(sdkInt)) return false
    // True only when clear ran without throwing. It returns false both below S and on failure.
    // Throwables from clear are caught here.
    return runCatching(clear)
      .onFailure { throwable ->
        // onFailure 에서 발생한 예외는 무시한다.
        runCatching { onFailure(throwable) }
      }.isSuccess
  }
}
