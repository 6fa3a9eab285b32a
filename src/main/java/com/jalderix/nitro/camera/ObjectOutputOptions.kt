/*
 * Holds the array of scanned object types to enable, with equality overridden for the array field.
 */
package com.jalderix.nitro.camera

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import java.util.Objects

/**
 * Configuration for the `enabledObjectTypes` option of Object Outputs.
 */
data class ObjectOutputOptions(
  val enabledObjectTypes: Array<ScannedObjectType>
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ObjectOutputOptions) return false
    // deepEquals compares the arrays element by element, where the data-class default would
    // compare array references.
    return Objects.deepEquals(enabledObjectTypes, other.enabledObjectTypes)
  }

  override fun hashCode(): Int {
    // contentDeepHashCode keeps hashCode consistent with that content-based equality.
    return arrayOf<Any?>(enabledObjectTypes).contentDeepHashCode()
  }

  @DoNotStrip
  @Keep
  @Suppress("unused")
  companion object {
    @JvmStatic
    private fun fromCpp(enabledObjectTypes: Array<ScannedObjectType>): ObjectOutputOptions {
      return ObjectOutputOptions(enabledObjectTypes)
    }
  }
}
