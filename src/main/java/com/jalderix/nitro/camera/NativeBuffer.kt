/*
 * Pairs a raw pointer, held as a Long, with a release callback. Equality and hashing cover both
 * fields, and fromCpp is the private static factory for native callers.
 */
package com.jalderix.nitro.camera

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import java.util.Objects

data class NativeBuffer(
  @DoNotStrip
  @Keep
  val pointer: Long,
  @DoNotStrip
  @Keep
  val release: Func_void
) {
  /**
   * Private, so code outside this class cannot build a buffer from a plain lambda.
   */
  private constructor(pointer: Long, release: () -> Unit) : this(pointer, Func_void_java(release))

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is NativeBuffer) return false
    return Objects.deepEquals(pointer, other.pointer) && Objects.deepEquals(release, other.release)
  }

  override fun hashCode(): Int {
    return arrayOf<Any?>(pointer, release).contentDeepHashCode()
  }

  @DoNotStrip
  @Keep
  @Suppress("unused")
  companion object {
    @JvmStatic
    private fun fromCpp(pointer: Long, release: Func_void): NativeBuffer {
      return NativeBuffer(pointer, release)
    }
  }
}
