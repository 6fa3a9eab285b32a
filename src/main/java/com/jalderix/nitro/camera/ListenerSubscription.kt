/*
 * Wraps a remove callback. The secondary constructor adapts a plain Kotlin lambda through
 * Func_void_java, and fromCpp is a private static factory marked unused, so Kotlin code does not
 * call it.
 */
package com.jalderix.nitro.camera

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import java.util.Objects

data class ListenerSubscription(
  @DoNotStrip
  @Keep
  val remove: Func_void
) {
  constructor(remove: () -> Unit) : this(Func_void_java(remove))

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ListenerSubscription) return false
    // Equality rests entirely on the remove callback's own equals.
    return Objects.deepEquals(remove, other.remove)
  }

  override fun hashCode(): Int {
    return arrayOf<Any?>(remove).contentDeepHashCode()
  }

  @DoNotStrip
  @Keep
  @Suppress("unused")
  companion object {
    @JvmStatic
    private fun fromCpp(remove: Func_void): ListenerSubscription {
      return ListenerSubscription(remove)
    }
  }
}
