package com.jalderix.nitro.camera

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip

/**
 * Enumerates the various types of media that can be streamed from a camera device.
 */
@DoNotStrip
@Keep
enum class MediaType(@DoNotStrip @Keep val value: Int) {
  /**
   * The explicit value, not the ordinal, is the stored number.
   */
  VIDEO(0),
  DEPTH(1),
  METADATA(2),
  OTHER(3);

  companion object
}
