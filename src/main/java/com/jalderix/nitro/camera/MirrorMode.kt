/*
 * Lists the mirror modes, each with an explicit Int value kept through shrinking.
 */
package com.jalderix.nitro.camera

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip

/**
 * Describes camera video mirror mode
 */
@Keep
@DoNotStrip
enum class MirrorMode(@DoNotStrip @Keep val value: Int) {
  ON(0),
  OFF(1),
  AUTO(2);

  companion object
}
