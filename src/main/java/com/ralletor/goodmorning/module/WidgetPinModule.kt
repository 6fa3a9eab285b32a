package com.ralletor.goodmorning.module

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.os.Build
import android.util.Log
import com.ralletor.goodmorning.NativeWidgetPinSpec
import com.ralletor.goodmorning.Widget
import com.ralletor.goodmorning.widget.AttendanceStreakWidget
import com.ralletor.goodmorning.widget.CalendarWidget
import com.ralletor.goodmorning.widget.CheckListWidget
import com.ralletor.goodmorning.widget.LumiWidget
import com.ralletor.goodmorning.widget.StreakWidget
import com.ralletor.goodmorning.widget.WeeklyWidget
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext

/**
 * Requests pinning of app widgets to the launcher and reports which widget
 * kinds are currently installed.
 */
class WidgetPinModule(private val context: ReactApplicationContext) :
    NativeWidgetPinSpec(context) {

    /**
     * The manager is looked up again on every access.
     */
    private val manager: AppWidgetManager
        get() = AppWidgetManager.getInstance(context)

    /**
     * The SDK check comes first, so the pin-support property is never read below API 26.
     */
    override fun isPinSupported(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            manager.isRequestPinAppWidgetSupported

    /**
     * Kinds follow PROVIDERS order, e.g. "routine,streak". The result is empty when nothing is
     * placed, and a kind whose lookup throws counts as not placed.
     */
    override fun getInstalledWidgets(): String {
        // Comma-separated kinds that have at least one widget instance placed.
        return PROVIDERS.filter { (_, providerClass) ->
            try {
                val ids = manager.getAppWidgetIds(ComponentName(context, providerClass))
                ids != null && ids.isNotEmpty()
            } catch (e: Exception) {
                false
            }
        }.keys.joinToString(",")
    }

    override fun requestPin(kind: String, promise: Promise) {
        val providerClass = PROVIDERS[kind]
        // Unknown, non-pinnable or unsupported requests resolve false and never reject.
        if (providerClass == null || kind in NOT_PINNABLE || !isPinSupported) {
            // No matching provider, not pinnable, or the launcher doesn't
            // support the request — resolve false instead of rejecting.
            promise.resolve(false)
            return
        }
        try {
            // The resolved value is whether the launcher accepted the request, not whether a
            // widget was placed.
            promise.resolve(
                manager.requestPinAppWidget(
                    ComponentName(context, providerClass),
                    null,
                    null,
                ),
            )
        } catch (e: Exception) {
            Log.w(TAG, "requestPinAppWidget failed: $kind", e)
            promise.resolve(false)
        }
    }

    companion object {
        /**
         * Non-pinnable kinds such as "checklist" still appear in getInstalledWidgets when placed.
         */
        private const val TAG = "WidgetPin"

        // Maps each JS-side widget kind to its concrete provider class.
        private val PROVIDERS = mapOf(
            "routine" to Widget::class.java,
            "calendar" to CalendarWidget::class.java,
            "weekly" to WeeklyWidget::class.java,
            "streak" to StreakWidget::class.java,
            "attendance" to AttendanceStreakWidget::class.java,
            "lumi" to LumiWidget::class.java,
            "checklist" to CheckListWidget::class.java,
        )

        // Never pinnable — resolved false without calling the launcher.
        private val NOT_PINNABLE = setOf("checklist")
    }
}
