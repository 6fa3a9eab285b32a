package com.ralletor.goodmorning.widget.glance.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.ImageProvider
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.currentState
import androidx.glance.layout.Box
import androidx.glance.layout.fillMaxSize
import com.ralletor.goodmorning.R
import com.ralletor.goodmorning.widget.glance.state.WidgetGlanceState
import com.ralletor.goodmorning.widget.glance.theme.WidgetGlanceTheme

internal object `ComposableSingletons$CheckListGlanceWidgetKt` {
    internal val `lambda$-65469191`: @Composable () -> Unit = @Composable {
        val state = currentState<WidgetGlanceState>()
        // This box sets no click action of its own, unlike the other widgets' backgrounds.
        Box(modifier = GlanceModifier.fillMaxSize().background(ImageProvider(resId = WidgetGlanceTheme.backgroundDrawable(color = state.color, opacity = state.opacity))).cornerRadius(16.dp)) {
            // Only the first checklist in state is shown. checkListId does not pick which one.
            val checkList = state.checkLists.firstOrNull()

            // Shows the placeholder when the widget is unconfigured or state holds no checklist,
            // so CheckListBody always receives a non-null list.
            if (state.checkListId == "default_checklist" || checkList == null) {

                InitialWidgetContent(
                    color = state.color,
                    textRes = R.string.widget_edit_checklist_widget
                )
            } else {

                CheckListBody(
                    checkList = checkList,
                    color = state.color,
                    checkListFontSize = state.checkListFontSize.sp
                )
            }
        }
    }
}
