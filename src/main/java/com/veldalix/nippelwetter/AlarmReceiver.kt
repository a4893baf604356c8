/*
 * Reacts to an alarm broadcast by sending it on as an explicit ACTION_APPWIDGET_UPDATE.
 */
package com.veldalix.nippelwetter

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Both providers' alarms land here; the update goes on, with the same ids, to the provider that owns them.
 */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // An alarm without the ids extra is ignored.
        val appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS) ?: return
        // The first id alone picks the owner. An empty array, or an id the manager no longer
        // knows, drops the alarm.
        val owner = appWidgetIds.firstOrNull()?.let {
            AppWidgetManager.getInstance(context).getAppWidgetInfo(it)?.provider
        } ?: return
        val update = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
        // Setting the component makes the broadcast explicit, so only the owning provider receives
        // it.
        update.component = owner
        update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds)
        context.sendBroadcast(update)
    }
}
