/*
 * Opens the app's check list screen for the check list id carried by a widget click.
 */
package com.ralletor.goodmorning.widget.glance.action

import android.content.Context

import androidx.glance.GlanceId

import androidx.glance.action.ActionParameters

import androidx.glance.appwidget.action.ActionCallback

/**
 * Open check list screen in app.
 */
class CheckListOpenAction : ActionCallback {

    companion object {
        val CHECK_LIST_ID_KEY = ActionParameters.Key<String>("checkListId")
    }

    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        // Without a check list id, the action does nothing.
        val checkListId = parameters[CHECK_LIST_ID_KEY] ?: return
        // The id goes into the path unencoded.
        WidgetLaunchIntent.start(context, "routinery://page/checklist/$checkListId/widget")
    }
}
