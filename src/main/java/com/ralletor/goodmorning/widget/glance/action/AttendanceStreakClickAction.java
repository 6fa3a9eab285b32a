/*
 * Widget click callback that opens the app's analysis deep link through WidgetLaunchIntent, then
 * returns Unit right away without suspending.
 */
package com.ralletor.goodmorning.widget.glance.action;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import android.content.Context;

import androidx.glance.GlanceId;

import androidx.glance.action.ActionParameters;

import androidx.glance.appwidget.action.ActionCallback;

public final class AttendanceStreakClickAction implements ActionCallback {

    @Override
    public Object onAction(Context context, GlanceId glanceId, ActionParameters actionParameters, Continuation<? super Unit> continuation) {
        // The context is passed on so the launch helper can start the link.
        WidgetLaunchIntent.INSTANCE.start(context, "routinery://page/analysis");
        return Unit.INSTANCE;
    }
}
