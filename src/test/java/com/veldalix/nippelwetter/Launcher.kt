/*
 * A single host object for every test. boot resets process-wide provider state and starts a test
 * WorkManager. place and removeLast send the lifecycle broadcasts in the system's order, and every
 * send ends by idling the main looper, so receivers and the work they post run before the test
 * looks. Results are read back through Robolectric shadows: the views bound in AppWidgetManager,
 * the recorded broadcasts, and a WebView's last JavaScript callback. boot must run before anything
 * else in a test.
 */
package com.veldalix.nippelwetter

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Looper
import android.webkit.WebView
import android.widget.ImageView
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The host's part, as a launcher and Android do it: bind widgets, send their broadcasts, run the main looper,
 * and answer a page's isWeatherLoaded check as the WebView engine would once the page's script ran.
 */
object Launcher {
    /**
     * A getter, so every test sees the application that Robolectric created for it.
     */
    val context get() = RuntimeEnvironment.getApplication()
    val manager: AppWidgetManager get() = AppWidgetManager.getInstance(context)

    /** The host for a test: WorkManager as Android starts it, with work run when a test says so, and explicit broadcasts. */
    fun boot() {
        freshProcess()
        // SynchronousExecutor runs work on the thread that triggers it, so runWork returns after
        // the worker has run.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        deliverExplicitOnly()
    }

    /**
     * Robolectric keeps one class loader for all tests, so the providers' companion state would outlive a test;
     * each test is a new app process, which starts it fresh.
     */
    private fun freshProcess() {
        for (provider in listOf(AppWidget::class.java, AppWidgetWallpaper::class.java)) {
            // The null receiver in setLong and set means these are static fields of the provider
            // class. They are reset to 0 and to an empty array.
            provider.getDeclaredField("nextRefresh").apply { isAccessible = true }.setLong(null, 0L)
            provider.getDeclaredField("appWidgetArray").apply { isAccessible = true }.set(null, IntArray(0))
        }
        // Cancelled before the caches are cleared, so no coroutine from an earlier test keeps
        // running against the fresh state.
        AppWidget.cancelAllCoroutines()
        AppWidgetWallpaper.cancelAllCoroutines()
        AppWidget.cachedWebViews = null
        AppWidgetWallpaper.cachedWebViewsWall = null
        AppWidgetWallpaper.cachedWebViewsWidget = null
        AppWidgetWallpaper.existing = false
    }

    /**
     * Robolectric hands an explicit broadcast also to every other manifest receiver whose filter takes its action;
     * Android hands it to the named component alone. The providers get it so here by keeping their component
     * and dropping their filter (all broadcasts to them name them).
     */
    fun deliverExplicitOnly() {
        for (wrapper in shadowOf(context).registeredReceivers) {
            if (wrapper.broadcastReceiver is AppWidgetProvider) {
                context.unregisterReceiver(wrapper.broadcastReceiver)
                // An empty IntentFilter matches no action, so the receiver is reached only by
                // broadcasts that name its component.
                context.registerReceiver(wrapper.broadcastReceiver, IntentFilter(), Context.RECEIVER_NOT_EXPORTED)
            }
        }
    }

    /** Binds a widget of [provider] with its size options, then sends what the system sends when it is placed. */
    fun place(provider: Class<out AppWidgetProvider>, appWidgetId: Int, width: Int, height: Int) =
        place(provider, intArrayOf(appWidgetId), width, height)

    /** Binds several widgets at once, as a restore does; the system then sends one update for them all. */
    fun place(provider: Class<out AppWidgetProvider>, appWidgetIds: IntArray, width: Int, height: Int) {
        val component = ComponentName(context, provider)
        shadowOf(manager).setAllowedToBindAppWidgets(true)
        shadowOf(manager).addInstalledProvider(AppWidgetProviderInfo().apply { this.provider = component })
        // Read before binding: ENABLED goes out only when this provider had no widgets yet.
        val first = manager.getAppWidgetIds(component).isEmpty()
        for (appWidgetId in appWidgetIds) manager.bindAppWidgetIdIfAllowed(appWidgetId, component, sizeOptions(width, height))
        if (first) send(provider, AppWidgetManager.ACTION_APPWIDGET_ENABLED)
        // One update carries all the ids. For example, ids 15 and 16 give ENABLED and then a
        // single UPDATE with [15, 16].
        send(provider, AppWidgetManager.ACTION_APPWIDGET_UPDATE, appWidgetIds)
    }

    /** What the system sends when the last widget of [provider] is removed. */
    fun removeLast(provider: Class<out AppWidgetProvider>, appWidgetId: Int) {
        // The ids stay bound in the manager; only the broadcasts are sent.
        send(provider, AppWidgetManager.ACTION_APPWIDGET_DELETED, intArrayOf(appWidgetId))
        send(provider, AppWidgetManager.ACTION_APPWIDGET_DISABLED)
    }

    /** A new size for a placed widget, as the launcher reports it. */
    fun resize(appWidgetId: Int, width: Int, height: Int) {
        manager.updateAppWidgetOptions(appWidgetId, sizeOptions(width, height))
        // The provider class comes from the widget's bound info, so resize works for either widget
        // type.
        val provider = Class.forName(manager.getAppWidgetInfo(appWidgetId).provider.className)
        context.sendBroadcast(
            Intent(context, provider).setAction(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, manager.getAppWidgetOptions(appWidgetId))
        )
        idle()
    }

    /** The image a placed widget shows, and its view, whose click is the tap. */
    fun view(appWidgetId: Int) = shadowOf(manager).getViewFor(appWidgetId) as ImageView?

    fun shown(appWidgetId: Int) = (view(appWidgetId)?.drawable as BitmapDrawable?)?.bitmap

    /**
     * Runs one unique periodic work now, as WorkManager does once its delay and constraints are met. Work without
     * an initial delay already ran when it was queued, so here its next period has passed.
     */
    fun runWork(uniqueName: String) {
        // single() throws unless exactly one WorkInfo exists for the name, so the work must
        // already be queued.
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork(uniqueName).get().single()
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        driver.setAllConstraintsMet(work.id)
        // The delay marked as met is the one still pending, so the worker runs in either case.
        if (work.initialDelayMillis > 0) driver.setInitialDelayMet(work.id) else driver.setPeriodDelayMet(work.id)
    }

    /** The broadcasts sent so far that update [provider]'s widgets. */
    fun updatesTo(provider: Class<*>) = shadowOf(context).broadcastIntents.filter {
        // Only broadcasts that name the provider's class count; an update without a component is
        // not matched.
        it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE && it.component?.className == provider.name
    }

    /** The ids that the last of those broadcasts carried. */
    fun lastIds(provider: Class<*>) = updatesTo(provider).last().getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)

    /**
     * Minimum and maximum are equal, so any reader of either bound gets the same size.
     */
    fun sizeOptions(width: Int, height: Int) = Bundle().apply {
        putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width)
        putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, width)
        putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height)
        putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, height)
    }

    /**
     * When appWidgetIds is null the ids extra is left off, as for ENABLED and DISABLED.
     */
    fun send(provider: Class<*>, action: String, appWidgetIds: IntArray? = null) {
        val intent = Intent(context, provider).setAction(action)
        if (appWidgetIds != null) intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds)
        context.sendBroadcast(intent)
        // Idling after every send runs onReceive, and whatever it posts without a delay, before
        // the caller checks.
        idle()
    }

    /**
     * Runs only tasks that are due now; delayed ones wait until the clock is advanced with
     * idleFor.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Runs the main looper in step with real time, until [done] holds or 20 s have passed. Real time, as the
     * providers' 4 s rule reads System.currentTimeMillis, which Robolectric leaves alone in app code.
     */
    fun idleUntil(done: () -> Boolean): Boolean {
        // 400 rounds of 50 ms give the 20 s limit. Each round sleeps 50 ms of real time and then
        // advances the looper clock by the same 50 ms, so the two clocks move together.
        repeat(400) {
            idle()
            if (done()) return true
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        return false
    }

    /** Waits for the page's isWeatherLoaded check and answers it as the engine would once the page has loaded. */
    fun answerLoaded(webView: () -> WebView?): Boolean {
        // The page counts as asked once its shadow WebView has recorded a callback from
        // evaluateJavascript.
        val asked = idleUntil { webView()?.let { shadowOf(it).lastEvaluatedJavascriptCallback } != null }
        // webView() is read again, so the answer goes to the page that is cached now. The string
        // "true" is what the engine would return.
        if (asked) shadowOf(webView()).lastEvaluatedJavascriptCallback.onReceiveValue("true")
        // Lets the provider act on the answer before the caller checks the widget.
        idle()
        return asked
    }
}
