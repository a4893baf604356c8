/*
 * Runs on the main dispatcher and in a fixed order: the two WebViews from prepareWebView, then the
 * display's pixel size, then the widget's option sizes, then pollForCompletion with all of them.
 * The 'existing' preference is set only after pollForCompletion returns.
 */
package com.veldalix.nippelwetter

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.util.DisplayMetrics
import android.view.WindowManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The wallpaper widget's background update: builds the screen and widget pages and polls them until loaded.
 */
suspend fun updateAppWidgetJob(
    context: Context,
    appWidgetWallpaper: AppWidgetWallpaper,
    sharedPreferences: SharedPreferences,
    appWidgetId: Int,
    location: Location,
    appWidgetManager: AppWidgetManager
) = withContext(Dispatchers.Main) {
    // WebViews must be created and polled on the main thread
    val (webViewWall, webViewWidget) = appWidgetWallpaper.prepareWebView(context, appWidgetId, location)
    val displayMetrics = DisplayMetrics()
    val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    // getMetrics fills the empty DisplayMetrics in place; before this call its sizes are zero.
    windowManager.defaultDisplay.getMetrics(displayMetrics)
    // Sizes keeps only the minimum width and the maximum height from these options.
    val widgetSizes = Sizes(appWidgetManager.getAppWidgetOptions(appWidgetId))
    appWidgetWallpaper.pollForCompletion(
        context, webViewWall, webViewWidget, displayMetrics, widgetSizes, appWidgetManager, appWidgetId
    )
    sharedPreferences.edit().putBoolean("existing", true).apply()
}
