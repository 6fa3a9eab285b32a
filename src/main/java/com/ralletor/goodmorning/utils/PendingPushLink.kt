package com.ralletor.goodmorning.utils

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import org.json.JSONObject

/**
 * 푸시로 실행될 때의 페이로드를 SharedPreferences 에 잠시 보관하는 저장소.
 *
 * 계약:
 *  - `capture()` 는 푸시 intent 의 extras 를 JSON 으로 만들어 저장한다. 같은 `messageId` 가 이미
 *    처리되었으면 저장하지 않는다.
 *  - `clear()` 는 저장된 페이로드를 지우고, 그 dedupe 키를 마지막으로 처리한 키로 남긴다.
 *  - `read()` 는 `capturedAt` 이 `TTL_MS` 이내인 경우에만 JSON 문자열을 반환한다. 오래된 저장소는
 *    그 자리에서 삭제된다.
 */
object PendingPushLink {
  /**
   * Log tag constant. It is not the prefs file name, even though the text matches.
   */
  private const val TAG = "PendingPushLink"

  private const val PREFS_NAME = "PendingPushLink"
  private const val KEY_PAYLOAD = "payload"
  private const val KEY_DEDUPE_KEY = "dedupeKey"
  private const val KEY_CAPTURED_AT = "capturedAt"
  private const val KEY_LAST_HANDLED = "lastHandled"

  /** 보관된 페이로드의 유효 시간 (5분). */
  private const val TTL_MS = 5 * 60 * 1000L

  /** 푸시 intent 를 알아보는 extra 키. */
  private const val EXTRA_NOTIFEE = "notifee_notification"
  /**
   * The FCM message id is read from this key first, then from the fallback key below. Both are
   * also excluded from the payload copy.
   */
  private const val EXTRA_FCM_MESSAGE_ID = "google.message_id"
  private const val EXTRA_FCM_MESSAGE_ID_ALT = "message_id"

  /** 페이로드에 메시지 ID 를 담는 필드. */
  private const val FIELD_MESSAGE_ID = "__messageId"

  /** 페이로드에 넣지 않는 FCM 부가 extra 의 prefix 와 키. */
  private val IGNORED_EXTRA_PREFIXES = listOf("google.", "gcm.", "firebase")
  private val IGNORED_EXTRA_KEYS =
    setOf(
      "from",
      "collapse_key",
      "message_type",
      "message_id",
    )

  /**
   * A notifee-only intent counts as a push even without a message id. That push is then stored
   * with an empty dedupe key, and clear() never records it.
   */
  private fun isPushIntent(extras: Bundle): Boolean =
    fcmMessageId(extras).isNotEmpty() || extras.containsKey(EXTRA_NOTIFEE)

  private fun fcmMessageId(extras: Bundle): String =
    extras.getString(EXTRA_FCM_MESSAGE_ID) ?: extras.getString(EXTRA_FCM_MESSAGE_ID_ALT) ?: ""

  private fun isIgnoredExtra(key: String): Boolean =
    key in IGNORED_EXTRA_KEYS || IGNORED_EXTRA_PREFIXES.any { key.startsWith(it) }

  /**
   * extras 의 문자열/숫자/불리언 값과 notifee data 를 하나의 JSON 으로 모은다.
   * 모을 값이 없으면 null 을 반환한다.
   */
  private fun buildPayload(
    extras: Bundle,
    messageId: String,
  ): JSONObject? {
    val json = JSONObject()

    // 무시할 extra 와 notifee 블롭을 뺀 단순 값만 문자열로 복사한다.
    extras.keySet()
      .filter { !isIgnoredExtra(it) && it != EXTRA_NOTIFEE }
      .forEach { key ->
        val value = extras.get(key)
        // Bundles, arrays and other types are dropped. Kept values are stored as strings, so 3 and
        // true become "3" and "true".
        if (value is String || value is Number || value is Boolean) {
          json.put(key, value.toString())
        }
      }

    // notifee 블롭의 data 값도 같은 루트 수준에 복사한다.
    notifeeData(extras)?.let { data ->
      for (key in data.keySet()) {
        // Runs after the plain extras, so a notifee data key with the same name overwrites the
        // extra's value.
        data.get(key)?.let { json.put(key, it.toString()) }
      }
    }

    // This check runs before the message id is added, so an id by itself never produces a payload.
    if (json.length() == 0) return null
    if (messageId.isNotEmpty()) json.put(FIELD_MESSAGE_ID, messageId)
    return json
  }

  /** notifee 블롭의 `data`, 없으면 `notification.data` 번들. */
  private fun notifeeData(extras: Bundle): Bundle? {
    val envelope = extras.getBundle(EXTRA_NOTIFEE) ?: return null
    envelope.getBundle("data")?.let { return it }
    return envelope.getBundle("notification")?.getBundle("data")
  }

  /**
   * 푸시 intent 의 페이로드를 저장한다. `isWarm` 이면 저장하지 않고
   * 푸시 extras 만 intent 에서 제거한다.
   */
  fun capture(
    context: Context,
    intent: Intent?,
    isWarm: Boolean,
  ) {
    val extras = intent?.extras ?: return
    if (!isPushIntent(extras)) return

    // Removing exactly the keys isPushIntent checks means a later capture() on this same intent
    // returns at the isPushIntent check.
    if (isWarm) {
      // 푸시 extras 를 intent 에서 제거한다.
      for (key in PUSH_EXTRAS) {
        intent.removeExtra(key)
      }
      return
    }

    val messageId = fcmMessageId(extras)
    val payload = buildPayload(extras, messageId) ?: return

    val prefs = prefs(context)
    // Duplicate detection only compares against the single most recently cleared id. An older id
    // is stored again.
    if (messageId.isNotEmpty() && messageId == prefs.getString(KEY_LAST_HANDLED, null)) {
      // 이미 처리한 메시지면 다시 저장하지 않는다.
      return
    }

    prefs
      .edit()
      .putString(KEY_PAYLOAD, payload.toString())
      .putString(KEY_DEDUPE_KEY, messageId)
      .putLong(KEY_CAPTURED_AT, System.currentTimeMillis())
      .apply()
  }

  /** 저장된 페이로드를 지우고, dedupe 키가 있으면 마지막으로 처리한 키로 남긴다. */
  fun clear(context: Context) {
    val prefs = prefs(context)
    val recordedKey = prefs.getString(KEY_DEDUPE_KEY, null)
    prefs
      .edit()
      .remove(KEY_PAYLOAD)
      .remove(KEY_DEDUPE_KEY)
      .remove(KEY_CAPTURED_AT)
      .apply {
        // The outer apply is Kotlin's scope function. The following apply() is the Editor's
        // asynchronous commit, so the removals and lastHandled are written together.
        if (!recordedKey.isNullOrEmpty()) {
          putString(KEY_LAST_HANDLED, recordedKey)
        }
      }
      .apply()
  }

  /** 저장된 상태에서 복원되었거나 최근 앱 목록에서 실행된 경우 true 를 반환한다. */
  fun isRestoredLaunch(
    intent: Intent?,
    savedInstanceState: Bundle?,
  ): Boolean = savedInstanceState != null || (intent?.flags?.and(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) ?: 0) != 0

  /**
   * `TTL_MS` 이내에 저장된 페이로드를 반환한다. 없으면 빈 문자열을 반환하고,
   * 만료되었으면 저장소를 비운 뒤 빈 문자열을 반환한다.
   */
  fun read(context: Context): String {
    val prefs = prefs(context)
    // Returns before the age check, so the no-payload case never writes to prefs.
    val payload = prefs.getString(KEY_PAYLOAD, null) ?: return ""

    val capturedAt = prefs.getLong(KEY_CAPTURED_AT, 0L)
    val age = System.currentTimeMillis() - capturedAt
    // A missing timestamp reads as 0. A negative age means the wall clock moved back. With TTL
    // 300_000 ms, a payload captured 300_001 ms ago is cleared.
    if (capturedAt <= 0L || age > TTL_MS || age < 0L) {
      clear(context)
      return ""
    }

    return payload
  }

  private fun prefs(context: Context): SharedPreferences =
    context.getSharedPreferences(
      PREFS_NAME,
      Context.MODE_PRIVATE,
    )

  /** warm 실행 시 intent 에서 제거할 푸시 extras. */
  private val PUSH_EXTRAS =
    listOf(
      EXTRA_NOTIFEE,
      EXTRA_FCM_MESSAGE_ID,
      EXTRA_FCM_MESSAGE_ID_ALT,
    )
}
