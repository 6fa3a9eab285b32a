package com.jalderix.nitro.camera

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip

/**
 * Enumerates the types of streams available on a camera device.
 */
@DoNotStrip
@Keep
enum class OutputStreamType(@DoNotStrip @Keep val value: Int) {
  /**
   * The explicit value, not the ordinal, is the stored number.
   */
  VIDEO(0),
  PHOTO(1),
  STREAM(2),
  DEPTH_PHOTO(3),
  DEPTH_STREAM(4);

  companion object
}
