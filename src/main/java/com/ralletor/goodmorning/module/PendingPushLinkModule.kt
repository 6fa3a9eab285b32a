/*
 * Exposes PendingPushLink to JavaScript without promises: getPendingPush returns the stored value
 * or null, and clearPendingPush delegates the clear.
 */
package com.ralletor.goodmorning.module

import com.ralletor.goodmorning.NativePendingPushLinkSpec
import com.ralletor.goodmorning.utils.PendingPushLink
import com.facebook.react.bridge.ReactApplicationContext

class PendingPushLinkModule(private val context: ReactApplicationContext) : NativePendingPushLinkSpec(context) {
  override fun getName() = "PendingPushLink"
  override fun getPendingPush(): String? = PendingPushLink.read(context)
  override fun clearPendingPush() = PendingPushLink.clear(context)
}
