/*
 * Gives each widget grid request a new CalendarWidgetGridRemoteViewsFactory, built from the
 * application context and the request intent.
 */
package com.ralletor.goodmorning.widget.calendar

import android.content.Intent
import android.widget.RemoteViewsService

class CalendarWidgetService: RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        return CalendarWidgetGridRemoteViewsFactory(applicationContext, intent)
    }
}
