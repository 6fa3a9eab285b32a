/*
 * Drives each widget configure activity through its Compose UI in Robolectric and checks what it
 * stores and reports. A test places a widget and launches the screen with that widget's id. It
 * picks options by their visible texts, moves the transparency slider through its SetProgress
 * action, then saves. Afterwards it reads the WidgetPrefs keys, the widget's Glance state, the
 * update broadcasts sent to the provider and the activity result. Two tests call the view models
 * directly for the transparency-to-alpha mapping and for refusing a save without a checklist.
 */
package com.ralletor.goodmorning.widget.glance.config

import android.app.Activity
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.getAppWidgetState
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ralletor.goodmorning.Widget
import com.ralletor.goodmorning.widget.CalendarWidget
import com.ralletor.goodmorning.widget.CheckListWidget
import com.ralletor.goodmorning.widget.StreakWidget
import com.ralletor.goodmorning.widget.WeeklyWidget
import com.ralletor.goodmorning.widget.WidgetHost
import com.ralletor.goodmorning.widget.glance.state.WidgetColorType
import com.ralletor.goodmorning.widget.glance.state.WidgetGlanceState
import com.ralletor.goodmorning.widget.glance.state.WidgetGlanceStateDefinition
import com.ralletor.goodmorning.widget.glance.state.WidgetStateRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** The widgets' configure screens, each launched with the widget's id as the launcher does. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class WidgetConfigActivitiesTest {
    /**
     * An empty rule that attaches to whatever activity ActivityScenario launches instead of
     * starting one itself.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val host = WidgetHost(context)
    private val prefs = WidgetHost.widgetPrefs(context)
    /**
     * Set by configure; the weekly and streak test closes it between its two screens.
     */
    private lateinit var scenario: ActivityScenario<*>

    @After
    fun tearDown() = host.finish()

    /**
     * Two routines tagged t1 and t2. The tagList maps those ids to the names Morning and Evening,
     * which the tag picker shows.
     */
    private fun writeRoutines() = WidgetHost.writeRoutines(
        context,
        ids = listOf("r1", "r2"),
        titles = listOf("Run", "Read"),
        times = listOf("06:30", "21:00"),
        tags = listOf("t1", "t2"),
        extra = mapOf("tagList" to "t1:Morning||t2:Evening"),
    )

    /**
     * One checklist, c1, holding a single unchecked item.
     */
    private fun writeCheckList() = context.getSharedPreferences("DATA", Context.MODE_PRIVATE).edit()
        .putString("checkListData", """{"c1":{"id":"c1","name":"Morning list","order":0,"list":[
            {"id":"i1","itemName":"Water","checked":false,"order":0}]}}""").commit()

    /** Starts [activity] for [widgetId] and returns it once its first screen is composed. */
    private fun <A : Activity> configure(activity: Class<A>, widgetId: Int): A {
        // EXTRA_APPWIDGET_ID is how the launcher tells a configure activity which widget it is
        // setting up.
        val intent = Intent(context, activity).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        var started: A? = null
        // onActivity hands over the live instance; waitForIdle then lets the first composition
        // settle before any node is looked up.
        scenario = ActivityScenario.launch<A>(intent).onActivity { started = it }
        compose.waitForIdle()
        return started!!
    }

    /**
     * Taps the apply button and waits for the screen to close. Robolectric hands the explicit
     * update to every widget receiver, not only the named one, so receivers are left out here and
     * the Glance state stays the one the screen wrote.
     */
    private fun save(activity: Activity) {
        // Broadcasts sent by the save are still recorded in broadcastIntents, so updatesSentTo can
        // count them even though no receiver runs.
        shadowOf(context as Application).clearRegisteredReceivers()
        compose.onNodeWithText("적용하기").performClick()
        awaitFinish(activity)
    }

    /**
     * Checks up to 200 times, idling the looper 50 ms each turn, and fails if the activity never
     * finishes.
     */
    private fun awaitFinish(activity: Activity) {
        repeat(200) {
            if (activity.isFinishing) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        error("the configure screen did not finish")
    }

    /**
     * Blocks on getAppWidgetState because it suspends; the state is looked up by the widget's
     * GlanceId.
     */
    private fun glanceState(widgetId: Int): WidgetGlanceState = runBlocking {
        val id = GlanceAppWidgetManager(context).getGlanceIdBy(widgetId)
        getAppWidgetState(context, WidgetGlanceStateDefinition, id)
    }

    /**
     * Counts only update broadcasts named to this provider whose id list is exactly this widget.
     * Broadcasts to other ids or providers are not counted.
     */
    private fun updatesSentTo(provider: Class<*>, widgetId: Int): Int =
        shadowOf(context as Application).broadcastIntents.count {
            it.component?.className == provider.name && it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE &&
                it.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)?.toList() == listOf(widgetId)
        }

    /**
     * The slider is the node that exposes SetProgress. The tests pass 0, 0.5 and 1, which the
     * saves record as alpha 0, 128 and 255.
     */
    private fun setTransparency(step: Float) =
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(step) }

    @Test
    fun calendarConfigSavesRoutineColourAndTransparencyAndUpdatesTheWidget() {
        writeRoutines()
        host.place(51, CalendarWidget::class.java, 180, 220)
        val activity = configure(WidgetCalendarConfigActivity::class.java, 51)

        compose.onNodeWithText("Select routine").performClick()
        compose.onNodeWithText("Read").performClick()
        // After Read is chosen, the preview must show the current month's last day number.
        compose.onNodeWithText("${java.time.LocalDate.now().lengthOfMonth()}").assertIsDisplayed()
        compose.onNodeWithText("Select theme").performClick()
        // Dark is saved as Color.BLACK with system mode off, and it becomes WidgetColorType.BLACK
        // in the Glance state.
        compose.onNodeWithText("Dark").performClick()
        setTransparency(0.5f)
        save(activity)

        assertEquals("r2", prefs.getString("widget_routine_id_51", null))
        assertEquals(Color.BLACK, prefs.getInt("widget_color_51", 0))
        assertEquals(128, prefs.getInt("widget_opacity_51", 0))
        assertFalse(prefs.getBoolean("widget_system_mode_51", true))
        assertEquals("CALENDAR", prefs.getString("widget_type_51", null))
        val state = glanceState(51)
        assertEquals("r2", state.routineId)
        assertEquals(WidgetColorType.BLACK, state.color)
        assertEquals(128, state.opacity)
        // Exactly one update for widget 51: a save must neither skip nor repeat the redraw.
        assertEquals(1, updatesSentTo(CalendarWidget::class.java, 51))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // A configure activity must return RESULT_OK with the same widget id for the launcher to
        // keep the placement.
        assertEquals(51, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
    }

    @Test
    fun gridConfigSavesTheTagFilterAndTheCompletedToggle() {
        writeRoutines()
        host.place(52, Widget::class.java)
        val activity = configure(WidgetGridConfigActivity::class.java, 52)

        compose.onNodeWithText("Select tags").performClick()
        compose.onNodeWithText("Evening").performClick()
        // Evening stands for tag t2; Save closes the tag picker before the toggle is tapped.
        compose.onNodeWithText("Save").performClick()
        // The assertions expect false afterwards, so this tap turns the toggle off from on.
        compose.onNodeWithText("Show completed").performClick()
        setTransparency(1f)
        save(activity)

        // The prefs store tag ids as a string set, while the Glance state holds them as a list.
        assertEquals(setOf("t2"), prefs.getStringSet("widget_tag_ids_52", null))
        assertFalse(prefs.getBoolean("widget_show_completed_52", true))
        assertEquals(255, prefs.getInt("widget_opacity_52", 0))
        val state = glanceState(52)
        assertEquals(listOf("t2"), state.selectedTagIds)
        assertFalse(state.showCompleted)
        assertEquals(1, updatesSentTo(Widget::class.java, 52))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun checkListConfigSavesTheChecklistAndFontSizeAndUpdatesTheWidget() {
        writeCheckList()
        host.place(53, CheckListWidget::class.java)
        val activity = configure(CheckListConfigActivity::class.java, 53)

        // Apply stays disabled until a checklist is chosen.
        compose.onNodeWithText("적용하기").assertIsNotEnabled()
        compose.onNodeWithText("Select checklist").performClick()
        compose.onNodeWithText("Morning list").performClick()
        compose.onNodeWithText("Font size").performClick()
        compose.onNodeWithText("Large").performClick()
        setTransparency(0f)
        save(activity)

        assertEquals("c1", prefs.getString("widget_checklist_id_53", null))
        assertEquals("LARGE", prefs.getString("widget_checklist_font_size_53", null))
        assertEquals("CHECKLIST", prefs.getString("widget_type_53", null))
        // The default of -1 distinguishes a stored 0 from a missing key.
        assertEquals(0, prefs.getInt("widget_opacity_53", -1))
        val state = glanceState(53)
        assertEquals("c1", state.checkListId)
        assertEquals(listOf("Morning list"), state.checkLists.map { it.name })
        assertEquals(1, updatesSentTo(CheckListWidget::class.java, 53))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun weeklyAndStreakConfigsSaveAfterARoutineIsChosenAndUpdateTheirOwnWidget() {
        writeRoutines()
        listOf(
            Triple(WidgetWeeklyConfigActivity::class.java, WeeklyWidget::class.java, "WEEK"),
            Triple(WidgetStreakConfigActivity::class.java, StreakWidget::class.java, "STREAK_DAY"),
        ).forEachIndexed { i, (screen, provider, type) ->
            val widgetId = 56 + i
            host.place(widgetId, provider, 250, 110)
            val activity = configure(screen, widgetId)

            compose.onNodeWithText("적용하기").assertIsNotEnabled()
            compose.onNodeWithText("Select routine").performClick()
            compose.onNodeWithText("Read").performClick()
            save(activity)

            assertEquals("r2", prefs.getString("widget_routine_id_$widgetId", null))
            assertEquals(type, prefs.getString("widget_type_$widgetId", null))
            assertEquals(type, glanceState(widgetId).widgetType)
            assertEquals(1, updatesSentTo(provider, widgetId))
            assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
            // Closed so that the next iteration's configure launches a fresh scenario.
            scenario.close()
        }
    }

    @Test
    fun backWithoutSavingCancelsThePlacementAndWritesNothing() {
        writeRoutines()
        host.place(54, CalendarWidget::class.java, 180, 220)
        val activity = configure(WidgetCalendarConfigActivity::class.java, 54)

        compose.onNodeWithText("Select theme").performClick()
        compose.onNodeWithText("Dark").performClick()
        // Goes back after changing the theme, without saving.
        activity.onBackPressed()
        awaitFinish(activity)

        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        // The Dark choice made before back leaves no colour key behind.
        assertFalse(prefs.contains("widget_color_54"))
        assertEquals(0, updatesSentTo(CalendarWidget::class.java, 54))
    }

    @Test
    fun transparencyStepsMapOntoAlphaAndTagsToggle() {
        // Built directly, with no activity; the repository reads the same prefs as the screens.
        val model = WidgetConfigViewModel(WidgetStateRepository(context), context as Application)
        val alphas = listOf(0, 1, 5, 10).map { model.onTransparencyChanged(it); model.configState.value.transparency }
        // Steps run on a 0-to-10 scale against 255. Step 5 is 127.5, which comes out as 128, and
        // step 1 is 25.5, which comes out as 26.
        assertEquals(listOf(0, 26, 128, 255), alphas)

        model.onTagToggled("t1")
        model.onTagToggled("t2")
        // Toggling t1 a second time removes it, leaving only t2.
        model.onTagToggled("t1")
        assertEquals(setOf("t2"), model.configState.value.selectedTagIds)
    }

    @Test
    fun checkListSaveIsRefusedWithoutAChecklist() {
        writeCheckList()
        val model = CheckListConfigViewModel(WidgetStateRepository(context), context as Application)
        model.onTransparencyChanged(3)

        // Transparency is set but no checklist is chosen.
        runBlocking { model.save(context, 55, isSystemDarkMode = false) }

        // Checks every key in the widget prefs, so even a partial write for widget 55 fails the
        // test.
        assertTrue(prefs.all.keys.none { it.endsWith("_55") })
    }
}
