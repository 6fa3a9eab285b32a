package com.jalderix.nitro.camera

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip

/**
 * Where the orientation is obtained from.
 *
 * `interface` - Orientation will be obtained through the interface orientation of the `PreviewView`.
 *
 * `device` - Orientation will be obtained through the most recent device sensor value.
 */
@DoNotStrip
@Keep
enum class OrientationSource(@DoNotStrip @Keep val value: Int) {
  /**
   * INTERFACE reads the PreviewView's interface orientation, DEVICE the latest sensor value; the
   * explicit value is the stored number.
   */
  INTERFACE(0),
  DEVICE(1);

  companion object
}
