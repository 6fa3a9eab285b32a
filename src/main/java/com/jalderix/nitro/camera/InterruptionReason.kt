/*
 * Enumerates the session interruption reasons, each with an explicit Int value, kept through
 * shrinking, that identifies the case across the bridge.
 */
package com.jalderix.nitro.camera

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip

/**
 * Represents a reason for why the camera session was interrupted.
 */
@Keep
@DoNotStrip
enum class InterruptionReason(@DoNotStrip @Keep val value: Int) {
  /**
   * Values run 0 to 6 in declaration order, so each equals its ordinal.
   */
  UNKNOWN(0),
  VIDEO_DEVICE_NOT_AVAILABLE_IN_BACKGROUND(1),
  AUDIO_DEVICE_IN_USE_BY_ANOTHER_CLIENT(2),
  VIDEO_DEVICE_IN_USE_BY_ANOTHER_CLIENT(3),
  VIDEO_DEVICE_NOT_AVAILABLE_WITH_MULTIPLE_FOREGROUND_APPS(4),
  VIDEO_DEVICE_NOT_AVAILABLE_DUE_TO_SYSTEM_PRESSURE(5),
  SENSITIVE_CONTENT_MITIGATION_ACTIVATED(6);

  companion object
}
