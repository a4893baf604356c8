/*
 * Copies the minimum width and maximum height out of an options Bundle once; a key that was never
 * set reads as 0.
 */
package com.veldalix.nippelwetter

import android.appwidget.AppWidgetManager
import android.os.Bundle

/**
 * A widget's size, from the options the launcher gives it.
 */
class Sizes(options: Bundle) {
    val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
    val maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)
}
