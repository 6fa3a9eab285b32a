/*
 * Defines a view-based hybrid object whose only state is a settable renderer of type
 * HybridFrameRendererSpec. It extends HybridViewBase instead of HybridObject, yet its CxxPart
 * still derives from HybridObject.CxxPart. createCxxPart wraps this view in that CxxPart.
 */
package com.jalderix.nitro.camera

import androidx.annotation.Keep
import com.facebook.jni.HybridData
import com.facebook.proguard.annotations.DoNotStrip
import com.jalderix.nitro.core.HybridObject
import views.HybridViewBase

@DoNotStrip
@Keep
abstract class HybridFrameRendererViewSpec: HybridViewBase() {
  companion object {
    protected const val TAG = "HybridFrameRendererViewSpec"
  }

  @DoNotStrip
  @Keep
  override fun toString(): String {
    return "[HybridObject FrameRendererView]"
  }

  @DoNotStrip
  @Keep
  protected open class CxxPart(javaPart: HybridFrameRendererViewSpec): HybridObject.CxxPart(javaPart) {
    protected override external fun initHybrid(): HybridData
  }

  @DoNotStrip
  @Keep
  override fun createCxxPart(): CxxPart {
    return CxxPart(this)
  }

  // Properties
  @get:DoNotStrip
  @get:Keep
  @set:DoNotStrip
  @set:Keep
  abstract var renderer: HybridFrameRendererSpec
}
