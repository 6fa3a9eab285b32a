/*
 * Bridges React Native JavaScript to native Android: it keeps an SDK key and a user id in
 * app-private SharedPreferences and hands receipt sending and purchase observation to
 * ReceiptSender and StoreObserver. Every bridge method reports its outcome through the Promise it
 * receives, resolving on success and rejecting with a fixed error code and message on failure. The
 * getters read what the setters wrote, and reset clears both keys.
 */
package com.telsanex.monetaireactnative

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MonetaiReactNativeModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    private val TAG = "MonetaiSDK"
    private val PREFS_NAME = "MonetaiPrefs"
    private val USER_ID_KEY = "MonetaiAppAccountToken"
    private val SDK_KEY = "MonetaiSdkKey"

    /**
     * Lazy, so the preferences file is opened on the first bridge call that needs it rather than
     * when the module is constructed.
     */
    private val sharedPreferences: SharedPreferences by lazy {
        reactApplicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    override fun getName(): String {
        return NAME
    }

    @ReactMethod
    fun getSdkKey(promise: Promise) {
        try {
            // A key that was never set, or was cleared by reset, yields null, and JavaScript
            // receives null rather than a rejection.
            val sdkKey = sharedPreferences.getString(SDK_KEY, null)
            if (sdkKey != null) {
                promise.resolve(sdkKey)
            } else {
                promise.resolve(null)
            }
        } catch (e: Exception) {
            promise.reject("ERROR_GETTING_SDK_KEY", "sdkKey 조회 실패", e)
        }
    }

    @ReactMethod
    fun getUserId(promise: Promise) {
        try {
            val userId = sharedPreferences.getString(USER_ID_KEY, null)
            if (userId != null) {
                promise.resolve(userId)
            } else {
                promise.resolve(null)
            }
        } catch (e: Exception) {
            promise.reject("ERROR_GETTING_USER_ID", "userId 조회 실패", e)
        }
    }

    @ReactMethod
    fun reset(promise: Promise) {
        try {
            // apply() updates the in-memory values at once and writes to disk in the background,
            // so the promise resolves before the write is persisted and a later get already sees
            // the change.
            sharedPreferences
                .edit()
                .remove(USER_ID_KEY)
                .remove(SDK_KEY)
                .apply()
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("ERROR_RESETTING", "데이터 초기화 실패", e)
        }
    }

    @ReactMethod
    fun sendReceipt(promise: Promise) {
        try {
            // send() runs on the IO dispatcher so the bridge thread is not blocked; the promise
            // settles only after send() returns or throws inside the coroutine.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val eval = ReceiptSender.get(reactApplicationContext)
                    eval.send()
                    promise.resolve(null)
                } catch (e: Exception) {
                    Log.e(TAG, "sendReceipt: 코루틴 내부 에러 발생 - ${e.message}", e)
                    promise.reject("ERROR_SEND_RECEIPT", "영수증 전송 실패: ${e.message}", e)
                }
            }
        } catch (e: Exception) {
            // Reached only if launching the coroutine itself throws; errors from send() are
            // handled by the inner catch.
            Log.e(TAG, "sendReceipt: 에러 발생 - ${e.message}", e)
            promise.reject("ERROR_SEND_RECEIPT", "영수증 전송 실패: ${e.message}", e)
        }
    }

    @ReactMethod
    fun setSdkKey(sdkKey: String, promise: Promise) {
        try {
            sharedPreferences.edit().putString(SDK_KEY, sdkKey).apply()
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("ERROR_SETTING_SDK_KEY", "sdkKey 저장 실패", e)
        }
    }

    @ReactMethod
    fun setUserId(userId: String, promise: Promise) {
        try {
            sharedPreferences.edit().putString(USER_ID_KEY, userId).apply()
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("ERROR_SETTING_USER_ID", "userId 저장 실패", e)
        }
    }

    @ReactMethod
    fun startObserving(useStoreKit2: Boolean, promise: Promise) {
        try {
            StoreObserver.get(reactApplicationContext).start()
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("ERROR_START_OBSERVING", "구매 관찰 시작 실패", e)
        }
    }

    companion object {
        /**
         * getName() returns this value, and JavaScript looks up the native module by it.
         */
        const val NAME = "MonetaiReactNative"
    }
}
