package com.ralletor.goodmorning.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Test helper: a home screen with widgets placed, as the launcher binds them, whose rendered
 * RemoteViews are read back from AppWidgetManager.
 */
class WidgetHost(private val context: Context) {
    val manager: AppWidgetManager = AppWidgetManager.getInstance(context)

    init {
        // Glance runs each widget session in a WorkManager worker.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    fun place(widgetId: Int, receiver: Class<*>, widthDp: Int = 250, heightDp: Int = 180) {
        val info = AppWidgetProviderInfo().apply {
            provider = ComponentName(context, receiver)
            minWidth = widthDp; minHeight = heightDp
        }
        // not createWidget(): that calls onUpdate() outside a broadcast
        shadowOf(manager).addBoundWidget(widgetId, info)
        manager.updateAppWidgetOptions(widgetId, android.os.Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, widthDp)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, heightDp)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, heightDp)
        })
    }

    /** Waits until the widget's view satisfies [ready]; Glance composes on other threads. */
    fun await(widgetId: Int, ready: (View) -> Boolean = { true }): View {
        var view: View? = null
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            view = shadowOf(manager).getViewFor(widgetId)?.also(::layOut)
            if (view != null && ready(view!!)) return view!!
            Thread.sleep(50)
        }
        error("widget $widgetId not rendered as expected; texts: ${view?.let { texts(it) }} ${view?.let { dump(it) }}")
    }

    /** Lays the view out at a home-screen cell size, so that lists create their rows. */
    private fun layOut(v: View) {
        val spec = View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY)
        v.measure(spec, spec)
        v.layout(0, 0, 800, 800)
    }

    fun awaitTexts(widgetId: Int, ready: (List<String>) -> Boolean): List<String> =
        texts(await(widgetId) { ready(texts(it)) })

    /**
     * Taps the innermost clickable view around the text [text] (or the outermost clickable view
     * when [text] is null) and returns the deep link of the activity the tap started, if one
     * starts within [tries] looper turns.
     */
    fun tap(view: View, text: String?, tries: Int = 40): String? {
        val target = (if (text == null) clickables(view).firstOrNull()
        else clickables(view).lastOrNull { texts(it).contains(text) }) ?: error("nothing to tap in ${dump(view)}")
        target.performClick()
        val app = shadowOf(context.applicationContext as android.app.Application)
        repeat(tries) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            val started = app.nextStartedActivity
            val component = started?.component?.className
            // Glance routes taps through its own trampoline activity, which the launcher would start.
            if (component != null && component.startsWith("androidx.glance")) {
                @Suppress("UNCHECKED_CAST")
                org.robolectric.Robolectric.buildActivity(Class.forName(component) as Class<android.app.Activity>, started).setup()
            } else if (started != null) return started.dataString
            Thread.sleep(30)
        }
        return null
    }

    private fun clickables(v: View): List<View> =
        (if (v.hasOnClickListeners()) listOf(v) else emptyList()) +
            (if (v is ViewGroup) (0 until v.childCount).flatMap { clickables(v.getChildAt(it)) } else emptyList())

    /**
     * Runs [send] and hands each explicit broadcast it sent to its component alone, as Android
     * does (Robolectric would also hand it to every widget receiver whose filter matches).
     */
    fun deliverExplicit(send: () -> Unit) {
        val app = shadowOf(context.applicationContext as android.app.Application)
        app.registeredReceivers.map { it.broadcastReceiver }.filterIsInstance<DateAwareGlanceReceiver>()
            .forEach { context.unregisterReceiver(it) }
        app.clearBroadcastIntents()
        send()
        app.broadcastIntents.filter { it.component != null }.forEach { intent ->
            (Class.forName(intent.component!!.className).getDeclaredConstructor().newInstance() as android.content.BroadcastReceiver)
                .onReceive(context, intent)
        }
    }

    fun finish() {
        WorkManager.getInstance(context).cancelAllWork()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    companion object {
        fun dump(v: View): String = v.javaClass.simpleName + "#" + v.id + (if (v is ViewGroup) (0 until v.childCount).joinToString(",", "[", "]") { dump(v.getChildAt(it)) } else "")
        /** The drawable resources the widget's images show. */
        fun images(v: View): List<Int> = when (v) {
            is android.widget.ImageView -> listOfNotNull(v.drawable?.let { shadowOf(it).createdFromResId })
            is ViewGroup -> (0 until v.childCount).flatMap { images(v.getChildAt(it)) }
            else -> emptyList()
        }

        fun texts(v: View): List<String> = when (v) {
            is TextView -> listOf(v.text.toString())
            // a list's rows, as its adapter makes them now
            is android.widget.AdapterView<*> -> (0 until v.adapter.count).flatMap { texts(v.adapter.getView(it, null, v)) }
            is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else -> emptyList()
        }

        /** The routine bundle JS hands to `SharedStorage.set` (lists joined with "||"). */
        fun routineJson(
            ids: List<String>,
            titles: List<String>,
            times: List<String>,
            tags: List<String> = ids.map { "" },
            streaks: List<Int> = ids.map { 0 },
            extra: Map<String, Any> = emptyMap(),
        ): String = JSONObject().apply {
            put("routineIdList", ids.joinToString("||"))
            put("routineTitleList", titles.joinToString("||"))
            put("routineTimeList", times.joinToString("||"))
            put("routineTagList", tags.joinToString("||"))
            put("routineStreakCountList", streaks.joinToString("||"))
            put("routineStartOptionList", ids.joinToString("||") { "time" })
            extra.forEach { (k, v) -> put(k, v) }
        }.toString()

        /** What JS stores in prefs `DATA` through `SharedStorage` (routines, logs by date, availability). */
        fun writeRoutines(
            context: Context,
            ids: List<String>,
            titles: List<String>,
            times: List<String>,
            tags: List<String> = ids.map { "" },
            streaks: List<Int> = ids.map { 0 },
            extra: Map<String, Any> = emptyMap(),
            logs: Map<String, Map<String, Int>> = emptyMap(),
            available: Boolean = true,
        ) {
            context.getSharedPreferences("DATA", Context.MODE_PRIVATE).edit()
                .putString("routineData", routineJson(ids, titles, times, tags, streaks, extra))
                .putString("logData", JSONObject(logs.mapValues { JSONObject(it.value) }).toString())
                .putString("availableWidget", available.toString())
                .commit()
        }

        fun widgetPrefs(context: Context) = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
    }
}
