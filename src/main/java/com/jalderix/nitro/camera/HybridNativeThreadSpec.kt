/*
 * Declares a thread handle that has a string id and a runOnThread operation taking a Kotlin
 * lambda. A second, private entry point, runOnThread_cxx, is kept from stripping; it takes a
 * Func_void and forwards it unchanged to runOnThread.
 */
package com.jalderix.nitro.camera

import androidx.annotation.Keep
import com.facebook.jni.HybridData
import com.facebook.proguard.annotations.DoNotStrip
import com.jalderix.nitro.core.HybridObject

@DoNotStrip
@Keep
abstract class HybridNativeThreadSpec: HybridObject() {
  companion object {
    protected const val TAG = "HybridNativeThreadSpec"
  }

  @DoNotStrip
  @Keep
  override fun toString(): String {
    return "[HybridObject NativeThread]"
  }

  @DoNotStrip
  @Keep
  protected open class CxxPart(javaPart: HybridNativeThreadSpec): HybridObject.CxxPart(javaPart) {
    protected open external override fun initHybrid(): HybridData
  }

  @DoNotStrip
  @Keep
  override fun createCxxPart(): CxxPart {
    return CxxPart(this)
  }

  // Properties
  abstract val id: String

  // Methods
  /**
   * Runs the given [block] on the thread.
   */
  abstract fun runOnThread(block: () -> Unit)

  /**
   * Runs the given [block] on the thread.
   */
  @DoNotStrip
  @Keep
  @Suppress("kotlin:S6615")
  private fun runOnThread_cxx(block: Func_void) {

    // Func_void is passed where `() -> Unit` is expected, which compiles only because it is
    // already usable as that function type. The callback therefore goes through without a wrapper.
    runOnThread(
      block = block
    )
  }
}
