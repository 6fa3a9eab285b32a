/*
 * Draws a home-screen checklist widget with Glance from the stored WidgetGlanceState.
 * CheckListGlanceWidget hands composition to CheckListGlanceContent, which shows either a setup
 * prompt or CheckListBody for the first checklist in state. CheckListBody lays out a tappable
 * header (name, checked/total count, chevron) above a lazy list of CheckListItemRow entries.
 * Header taps run CheckListOpenAction and row taps run CheckListToggleAction, both carrying the
 * list id (rows also carry the item id), so any change to the list comes from those actions
 * updating state. Color type picks every text color and drawable, and the font size from state
 * sizes both item text and checkbox icons.
 */
package com.ralletor.goodmorning.widget.glance.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.action.actionParametersOf
import androidx.glance.action.clickable
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.lazy.LazyColumn
import androidx.glance.appwidget.lazy.items
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.currentState
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.TextAlign
import com.ralletor.goodmorning.R
import com.ralletor.goodmorning.ui.components.GlanceText
import com.ralletor.goodmorning.widget.glance.action.CheckListOpenAction
import com.ralletor.goodmorning.widget.glance.action.CheckListToggleAction
import com.ralletor.goodmorning.widget.glance.state.GlanceCheckList
import com.ralletor.goodmorning.widget.glance.state.GlanceCheckListItemEntry
import com.ralletor.goodmorning.widget.glance.state.WidgetColorType
import com.ralletor.goodmorning.widget.glance.state.WidgetGlanceState
import com.ralletor.goodmorning.widget.glance.theme.WidgetGlanceTheme

class CheckListGlanceWidget : BaseGlanceWidget() {

    /**
     * Glance composes the same content for each listed size and the launcher shows the best fit,
     * so the narrow and wide layouts differ only by the width they receive.
     */
    override val sizeMode = SizeMode.Responsive(setOf(NARROW_SIZE, WIDE_SIZE))

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent { CheckListGlanceContent() }
    }

}

@Composable
internal fun CheckListGlanceContent() {
    // Every value shown in the widget is read from this state object, so the widget shows new data
    // only once the state changes and the widget recomposes.
    val state = currentState<WidgetGlanceState>()
    // The background drawable is chosen from both the color type and the opacity in state, so each
    // combination maps to its own resource.
    Box(modifier = GlanceModifier.fillMaxSize().background(ImageProvider(resId = WidgetGlanceTheme.backgroundDrawable(colorType = state.color, opacity = state.opacity))).cornerRadius(16.dp)) {
        // Only the first checklist in state is ever shown, and an empty collection gives null
        // here.
        val checkList = state.checkLists.firstOrNull()

        // Either condition alone shows the setup prompt, so a configured id with no loaded list
        // still falls back to it.
        if (state.checkListId == "default_checklist" || checkList == null) {

            InitialWidgetContent(
                colorType = state.color,
                textResId = R.string.widget_edit_checklist_widget
            )
        } else {

            CheckListBody(
                checkList = checkList,
                colorType = state.color,
                itemFontSize = state.checkListFontSize.sp
            )
        }
    }
}

/**
 * Both sizes share a 100dp height and differ only in width.
 */
internal val NARROW_SIZE = DpSize(100.dp, 100.dp)
internal val WIDE_SIZE = DpSize(250.dp, 100.dp)

// ── Main Body ─────────────────────────────────────────────────────────────────

@Composable
internal fun CheckListBody(
    checkList: GlanceCheckList,
    colorType: WidgetColorType,
    itemFontSize: Int,
) {
    // The counts come ready-made from GlanceCheckList rather than being counted from the list
    // shown below.
    val checkedCount = checkList.checkedItemCount
    val totalCount = checkList.totalItemCount
    // Sorting by a Boolean puts false before true, and sortedBy is stable, so unchecked items come
    // first in their original order; for example, [A checked, B, C checked, D] becomes [B, D, A,
    // C].
    val displayItems = if (checkList.separateCompleted) {
        checkList.list.sortedBy { it.checked }
    } else {
        checkList.list
    }

    Column(modifier = GlanceModifier.fillMaxSize()) {
        // Header row - tapping opens the check list
        Row(
            modifier = GlanceModifier
                .fillMaxWidth()
                .padding(start = 12.dp, end = 12.dp, top = 10.dp)
                .clickable(
                    actionRunCallback<CheckListOpenAction>(
                        parameters = actionParametersOf(
                            CheckListOpenAction.CHECK_LIST_ID_KEY to checkList.id,
                        )
                    )
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The default weight lets the name fill whatever width is left, so the count and
            // chevron stay pinned to the right edge while a long name is cut to one line.
            Box(modifier = GlanceModifier.defaultWeight()) {
                GlanceText(
                    text = checkList.name,
                    modifier = GlanceModifier.fillMaxWidth(),
                    fontWeight = FontWeight.Bold,
                    fontSize = 14,
                    maxLines = 1,
                    color = WidgetGlanceTheme.primaryText(colorType),
                    textAlign = TextAlign.Start,
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Spacer(GlanceModifier.width(8.dp))
                // Shows the counts as "checked/total", for example "3/5" when three of five items
                // are checked.
                GlanceText(
                    text = "$checkedCount/$totalCount",
                    fontSize = 10,
                    color = WidgetGlanceTheme.checkListSecondaryText(colorType),
                    textAlign = TextAlign.Start,
                )
                Spacer(GlanceModifier.width(4.dp))
                // Only WHITE gets the plain chevron, and every other color type gets the dark
                // variant.
                Image(
                    provider = ImageProvider(
                        if (colorType == WidgetColorType.WHITE) R.drawable.ic_chevron
                        else R.drawable.ic_chevron_dark
                    ),
                    contentDescription = null,
                    modifier = GlanceModifier.size(18.dp),
                )
            }
        }

        Spacer(GlanceModifier.size(8.dp))

        // Scrollable item list
        LazyColumn(
            modifier = GlanceModifier
                .fillMaxWidth()
                .padding(start = 12.dp, end = 0.dp, bottom = 10.dp)
                .defaultWeight(),
        ) {
            // Each row overrides the default paddings of 3dp and 0dp with 5dp and 12dp.
            items(displayItems) { item ->
                CheckListItemRow(
                    checkListId = checkList.id,
                    item = item,
                    colorType = colorType,
                    itemFontSize = itemFontSize,
                    verticalPadding = 5.dp,
                    horizontalPadding = 12.dp,
                )
            }
        }
    }
}

// ── Item Row ──────────────────────────────────────────────────────────────────

@Composable
private fun CheckListItemRow(
    checkListId: String,
    item: GlanceCheckListItemEntry,
    colorType: WidgetColorType,
    itemFontSize: Int,
    verticalPadding: Dp = 3.dp,
    horizontalPadding: Dp = 0.dp,
) {
    // The whole row is the tap target, and it passes both the list id and the item id so the
    // toggle action can find the item.
    Row(
        modifier = GlanceModifier
            .fillMaxWidth()
            .padding(top = verticalPadding, end = horizontalPadding, bottom = verticalPadding)
            .clickable(
                actionRunCallback<CheckListToggleAction>(
                    parameters = actionParametersOf(
                        CheckListToggleAction.CHECK_LIST_ID_KEY to checkListId,
                        CheckListToggleAction.ITEM_ID_KEY to item.id,
                    )
                )
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            provider = ImageProvider(
                when {
                    // The checked cases are tested first, so for either checked or unchecked items
                    // WHITE picks the light-background drawable and any other color picks the dark
                    // one.
                    item.checked && colorType == WidgetColorType.WHITE -> R.drawable.check_list_checked
                    item.checked -> R.drawable.check_list_checked_dark
                    colorType == WidgetColorType.WHITE -> R.drawable.check_list_none_checked
                    else -> R.drawable.check_list_none_checked_dark
                }
            ),
            contentDescription = null,
            modifier = GlanceModifier.size(itemFontSize.dp),
        )
        Spacer(GlanceModifier.width(6.dp))
        GlanceText(
            text = item.itemName,
            fontSize = itemFontSize,
            color = if (item.checked) {
                WidgetGlanceTheme.checkListCheckedText(colorType)
            } else {
                WidgetGlanceTheme.primaryText(colorType)
            },
            textAlign = TextAlign.Start,
            maxLines = 1,
        )
    }
}
