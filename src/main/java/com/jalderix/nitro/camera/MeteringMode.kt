package com.jalderix.nitro.camera

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip

/**
 * An enum which describes the metering modes of a Camera device.
 */
@DoNotStrip
@Keep
enum class MeteringMode(@DoNotStrip @Keep val value: Int) {
  /**
   * The explicit value, not the ordinal, is the stored number.
   */
  AE(0),
  AF(1),
  AWB(2);

  companion object
}
