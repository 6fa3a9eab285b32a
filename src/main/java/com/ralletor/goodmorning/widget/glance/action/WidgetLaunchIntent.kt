/*
 * Builds an ACTION_VIEW intent that carries a deep link and targets the app's own package, then
 * starts it from a widget callback context.
 */
package com.ralletor.goodmorning.widget.glance.action

import android.content.Context
import android.content.Intent
import android.net.Uri

object WidgetLaunchIntent {
    fun create(
        context: Context,
        deepLinkUrl: String,
    ): Intent {
        // The launcher intent is reused when present, so the link opens in the launch activity;
        // otherwise an intent restricted to this package lets the system resolve the URL inside
        // the app.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: Intent().setPackage(context.packageName)

        return intent
            .setAction(Intent.ACTION_VIEW)
            .setData(Uri.parse(deepLinkUrl))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    fun start(
        context: Context,
        deepLinkUrl: String,
    ) {
        context.startActivity(create(context, deepLinkUrl))
    }
}
