/*
 * Robolectric tests for CheckListWidget, rendered through the WidgetHost test helper. Checklist
 * data lives as JSON in the SharedPreferences file "DATA" under "checkListData", and each widget's
 * chosen checklist is stored under widget_checklist_id_<widgetId>. The tests run onUpdate, wait
 * for the rendered texts, tap views, and read back the stored data or the opened URI.
 */
package com.ralletor.goodmorning.widget

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CheckListWidgetTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val host = WidgetHost(context)

    @After
    fun tearDown() = host.finish()

    private fun writeCheckList() {
        val data = """{"c1":{"id":"c1","name":"Morning","order":0,"list":[
            {"id":"i1","itemName":"Water","checked":false,"order":0},
            {"id":"i2","itemName":"Vitamins","checked":true,"order":1}]}}"""
        // One checklist c1 with Water unchecked and Vitamins checked, so the widget starts at 1/2.
        context.getSharedPreferences("DATA", Context.MODE_PRIVATE).edit().putString("checkListData", data).commit()
    }

    /**
     * Reads the stored checked flag of item itemIndex in checklist c1.
     */
    private fun checked(itemIndex: Int): Boolean {
        val data = context.getSharedPreferences("DATA", Context.MODE_PRIVATE).getString("checkListData", "{}")!!
        return JSONObject(data).getJSONObject("c1").getJSONArray("list").getJSONObject(itemIndex).getBoolean("checked")
    }

    @Test
    fun showsTheChosenChecklistTogglesAnItemAndOpensTheChecklist() {
        writeCheckList()
        // Binds widget 41 to checklist c1.
        WidgetHost.widgetPrefs(context).edit().putString("widget_checklist_id_41", "c1").commit()
        host.place(41, CheckListWidget::class.java, 250, 180)

        CheckListWidget().onUpdate(context, host.manager, intArrayOf(41))

        // Rendering need not be done when onUpdate returns, so wait for Water to appear.
        val view = host.await(41) { "Water" in WidgetHost.texts(it) }
        assertEquals(listOf("Morning", "1/2", "Water", "Vitamins"), WidgetHost.texts(view))

        // Tapping Water flips its stored flag, and the new count 2/2 is awaited before asserting.
        host.tap(view, "Water", tries = 15)
        val texts = host.awaitTexts(41) { "2/2" in it }
        assertTrue(checked(0))
        assertEquals(listOf("Morning", "2/2", "Water", "Vitamins"), texts)

        // Tapping the title returns the deep link that opens checklist c1.
        assertEquals("routinery://page/checklist/c1/widget", host.tap(host.await(41), "Morning"))
    }

    @Test
    fun anUnconfiguredChecklistWidgetAsksToBeEdited() {
        writeCheckList()
        // No widget_checklist_id_42 is written, so widget 42 has no checklist chosen.
        host.place(42, CheckListWidget::class.java, 250, 180)

        CheckListWidget().onUpdate(context, host.manager, intArrayOf(42))

        assertEquals(listOf("Edit checklist widget"), host.awaitTexts(42) { it.isNotEmpty() })
    }
}
