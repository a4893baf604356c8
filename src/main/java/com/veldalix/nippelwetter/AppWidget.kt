/*
 * Renders a home-screen widget by loading a small HTML page into an off-screen WebView for each
 * widget id, polling it with JavaScript until the page sets a loaded flag, and then drawing the
 * WebView into a bitmap that is pushed through RemoteViews and saved to a private file. onUpdate
 * gates work on nextRefresh and on a "lastUpdate" timestamp kept in "widget_prefs", then calls
 * updateAppWidget for each id. updateAppWidget shows the saved image or a loading drawable,
 * prepares the WebView, and starts polling on the main thread. scheduleWidgetUpdate plans the next
 * refresh: WorkManager plus a one-shot alarm for long delays, a main-thread Handler for short
 * ones, or a fixed wallpaper schedule while nextRefresh lies ahead. Location broadcasts store
 * coordinates in the same preferences and trigger a schedule with delay 0.
 */
package com.veldalix.nippelwetter

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.SparseArray
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.RemoteViews

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import unnamed.LocationUpdateWorker
import unnamed.WidgetUpdateWorker

/**
 * State that has to outlive a single broadcast lives in the companion, which the instance
 * callbacks and the static scheduling helpers share.
 */
class AppWidget : AppWidgetProvider() {
    companion object {

        /**
         * Read by updateAppWidget: while false, each update first shows the saved image or the
         * loading drawable before the WebView renders. onDisabled resets it to false.
         */
        internal var existing = false
        /**
         * One file is shared by all widget ids. Whichever widget rendered last supplies the
         * placeholder for every widget, and onEnabled and onDisabled delete it.
         */
        private val IMAGE_FILE_NAME = "widget_image.png"
        /**
         * onUpdate reloads this from "widget_prefs" each time, so the 4-second check also works
         * after the process has been restarted.
         */
        private var lastUpdate: Long = System.currentTimeMillis()
        /**
         * Maps widget id to its WebView. prepareWebView fills a slot lazily,
         * pollForCompletionUpdate nulls it after rendering, and onDisabled drops the whole array.
         */
        internal var cachedWebViews: SparseArray<WebView?>? = null
        /**
         * Incremented once per updateAppWidget call.
         */
        internal var counter = 0
        /**
         * Epoch millis before which onUpdate skips rendering and scheduleWidgetUpdate takes its
         * wallpaper branch. Only the long-delay branch sets it, and 0 means a refresh is due now.
         */
        private var nextRefresh: Long = 0
        /**
         * Last known widget ids, written by onUpdate and by location broadcasts. Element [0] is
         * the request code of every scheduling PendingIntent, so while the array is empty those
         * steps throw and are skipped.
         */
        private var appWidgetArray: IntArray = IntArray(0)
        /**
         * Jobs launched by updateAppWidget, kept so cancelAllCoroutines can reach them.
         */
        internal var widgetUpdateJobs: MutableList<Job> = mutableListOf()

        /**
         * The no-argument constructor binds to the looper of the thread that first loads the
         * companion. scheduleWidgetUpdate replaces it with a main-looper Handler, and cancelAlarm
         * and onDisabled clear whichever instance is current.
         */
        private var handler: Handler = Handler()
        internal var networkStatus = NetworkStatus()

        /**
         * Runs once the page reports it is loaded. After drawing, the WebView is destroyed and its
         * cache slot nulled, so the next update builds a new one with the current coordinates. If
         * onDisabled has already nulled cachedWebViews, the !! throws here and the catch absorbs
         * it.
         */
        private fun pollForCompletionUpdate(
            appWidget: AppWidget,
            context: Context,
            webView: WebView?,
            widgetSizes: Sizes,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int
        ) {
            appWidget.setCanvas(
                context, webView, widgetSizes, appWidgetManager, appWidgetId
            )
            try {
                webView?.destroy()
                cachedWebViews!!.put(appWidgetId, null)
            } catch (ex: Exception) {
            }
        }

        /**
         * The delay grows with the square of the check number: checks 1, 2, 3 and 4 wait 5, 20, 45
         * and 80 seconds, so a page that never loads is given up after about 150 seconds and the
         * placeholder stays. This uses its own Handler, so removeCallbacksAndMessages on the
         * shared handler does not reach these posts.
         */
        private fun pollForCompletionRetry(
            appWidget: AppWidget,
            context: Context,
            webView: WebView?,
            widgetSizes: Sizes,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
            currentCheckNr: Int
        ) {
            Handler(Looper.getMainLooper()).postDelayed(
                { appWidget.pollForCompletion(context, webView, widgetSizes, appWidgetManager, appWidgetId, currentCheckNr) },
                (currentCheckNr * currentCheckNr * 5000).toLong()
            )
        }

        /**
         * Each job only switches to Main and calls pollForCompletion, which returns as soon as it
         * has issued the script call. Cancelling therefore stops only jobs whose main-thread block
         * has not run yet; script callbacks and retries already queued still run.
         */
        fun cancelAllCoroutines() {
            try {
                for (job in widgetUpdateJobs) {
                    try {
                        job.cancel()
                    } catch (ex: Exception) {
                    }
                }
                widgetUpdateJobs.clear()
            } catch (_: Exception) {
                // do not care
            }
        }

        /**
         * Tears down every refresh path in turn: coroutines, Handler posts, the "widgetUpdateWork"
         * queue, the alarm and the location work. Each step has its own try, so one failure does
         * not skip the rest. The alarm is cancelled only if this PendingIntent matches the
         * scheduled one, which needs the same receiver, action and request code appWidgetArray[0];
         * extras play no part in that match. The "wallpaperUpdateWork" queue is left as it is.
         */
        fun cancelAlarm(
            context: Context,
            appWidgetArray: IntArray
        ) {
            try {
                cancelAllCoroutines()
            } catch (_: Exception) {
            }
            try {
                handler.removeCallbacksAndMessages(null)
            } catch (_: Exception) {
            }
            try {
                WorkManager.getInstance(context).cancelUniqueWork("widgetUpdateWork")
            } catch (_: Exception) {
            }
            try {
                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                val intent = Intent(context, AlarmReceiver::class.java)
                intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetArray)
                val pendingIntent = PendingIntent.getBroadcast(context, appWidgetArray[0], intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

                alarmManager.cancel(pendingIntent)
            } catch (e: Exception) {
            }
            try {
                cancelLocationUpdates(context)
            } catch (e: Exception) {
            }
        }

        /**
         * With KEEP, an already enqueued "locationUpdateWorkWidget" schedule is left untouched, so
         * repeated calls neither restart it nor change its interval. Every caller passes 900000
         * ms, the WorkManager minimum for periodic work.
         */
        private fun startLocationUpdates(context: Context, interval: Long) {
            val inputData = workDataOf(
                "type" to "widget"
            )
            val locationWorkRequest = PeriodicWorkRequestBuilder<LocationUpdateWorker>(
                interval, TimeUnit.MILLISECONDS
            )
                .setInputData(inputData)
                .build()

            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "locationUpdateWorkWidget",
                ExistingPeriodicWorkPolicy.KEEP,
                locationWorkRequest
            )
        }

        private fun cancelLocationUpdates(context: Context) {
            try {
                WorkManager.getInstance(context).cancelUniqueWork("locationUpdateWorkWidget")
            } catch (e: Exception) {
            }
        }

        /**
         * Picks one of three plans. If nextRefresh has passed, everything is cancelled and the
         * delay chooses between the long path (WorkManager plus alarm) and the short path
         * (Handler). Otherwise the delay is ignored and the fixed wallpaper schedule is set
         * without cancelling anything. For example, onUpdate's 30-minute call only happens while
         * nextRefresh is still ahead, so in practice it ends in the 915000 ms branch.
         */
        fun scheduleWidgetUpdate(context: Context, delay: Long) {
            if (nextRefresh <= System.currentTimeMillis()) {
                try {
                    cancelAllCoroutines()
                } catch (_: Exception) {
                }
                try {
                    // appWidgetArray is empty until the first onUpdate or location update. Until
                    // then, indexing [0] throws here and in both scheduling paths, and those steps
                    // are skipped silently.
                    cancelAlarm(context, appWidgetArray)
                } catch (_: Exception) {
                }
                // With delay 900000, nextRefresh becomes now + 900000 while the worker and the
                // alarm use 901000. The extra second puts their trigger after nextRefresh, so the
                // onUpdate they cause passes its now > nextRefresh check.
                if (delay >= 900000L) { // 15 Minuten
                    nextRefresh = System.currentTimeMillis() + delay
                    val correctedInterval = delay + 1000

                    try {
                        // Restarts the location work that cancelAlarm has just cancelled.
                        startLocationUpdates(context, 15 * 60 * 1000L)
                    } catch (_: Exception) {
                    }
                    // CANCEL_AND_REENQUEUE replaces any pending run. The initial delay equals the
                    // period, so the first run comes one interval from now instead of right away.
                    try {
                        val inputData = workDataOf(
                            "type" to "widget"
                        )
                        val constraints = Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build()

                        val updateWorkRequest = PeriodicWorkRequestBuilder<WidgetUpdateWorker>(
                            correctedInterval, TimeUnit.MILLISECONDS
                        )
                            .setConstraints(constraints)
                            .setInputData(inputData)
                            .setInitialDelay(correctedInterval, TimeUnit.MILLISECONDS)
                            .build()

                        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                            "widgetUpdateWork",
                            ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE,
                            updateWorkRequest
                        )
                    } catch (_: Exception) {
                    }
                    // A one-shot alarm that fires even in idle mode, in addition to the periodic
                    // work. The request code appWidgetArray[0] matches the one cancelAlarm builds.
                    try {
                        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                        val intent = Intent(context, AlarmReceiver::class.java)
                        intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetArray)
                        val pendingIntent = PendingIntent.getBroadcast(
                            context,
                            appWidgetArray[0],
                            intent,
                            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                        )

                        alarmManager.setAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + correctedInterval,
                            pendingIntent
                        )
                    } catch (_: Exception) {
                    }
                } else {
                    // Sends the standard update broadcast straight to this provider after the
                    // delay; super.onReceive hands it to onUpdate with these ids. nextRefresh is
                    // left alone, so that onUpdate passes its first check. Example: a render at T
                    // followed by onUpdate at T+2 s gives 2000 ≤ 4000, which schedules 5000 ms;
                    // the broadcast at T+7 s sees 7000 > 4000 and renders.
                    try {
                        val intent = Intent(context, AppWidget::class.java)
                        intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                        intent.putExtra(
                            AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetArray
                        )
                        val pendingIntent = PendingIntent.getBroadcast(
                            context,
                            appWidgetArray[0],
                            intent,
                            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                        )
                        // Replacing the Handler with a main-looper one lets cancelAlarm's
                        // removeCallbacksAndMessages drop this post. Even a delay of 0 is posted
                        // and runs on a later loop turn.
                        handler = Handler(Looper.getMainLooper())
                        handler.postDelayed({
                            try {
                                pendingIntent.send()
                            } catch (_: PendingIntent.CanceledException) {
                            }
                        }, delay)
                    } catch (_: Exception) {
                    }
                }
            } else {
                // Reached while nextRefresh is still in the future. It uses a separate unique name
                // and type "wallpaper", and does not cancel first. 915000 ms is 15 min 15 s.
                try {
                    val inputData = workDataOf(
                        "type" to "wallpaper"
                    )
                    val constraints = Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()

                    val updateWorkRequest = PeriodicWorkRequestBuilder<WidgetUpdateWorker>(
                        915000L, TimeUnit.MILLISECONDS
                    )
                        .setConstraints(constraints)
                        .setInputData(inputData)
                        .setInitialDelay( 915000L, TimeUnit.MILLISECONDS)
                        .build()
                    WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                        "wallpaperUpdateWork",
                        ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE,
                        updateWorkRequest
                    )
                } catch (_: Exception) {
                }
                // This Intent has the same receiver, action and request code as the long branch,
                // so it yields the same PendingIntent, and this alarm replaces any alarm set
                // there.
                try {
                    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                    val intent = Intent(context, AlarmReceiver::class.java)
                    intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetArray)
                    val pendingIntent = PendingIntent.getBroadcast(
                        context,
                        appWidgetArray[0],
                        intent,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    )

                    alarmManager.setAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + 915000L,
                        pendingIntent
                    )
                } catch (_: Exception) {
                }
            }
        }
    }
    internal var job: Job? = null

    /**
     * evaluateJavascript returns the script's value as JSON text, so a loaded page answers with
     * the string "true". Starting at checkNr 0, there are at most five evaluations before it gives
     * up. A null webView skips everything, including retries.
     */
    fun pollForCompletion(
        context: Context,
        webView: WebView?,
        widgetSizes: Sizes,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        checkNr: Int = 0
    ) {
        webView?.evaluateJavascript(
            "(function() { return window.isWeatherLoaded ? true : false; })();",
        ) { result ->
            if ("true" == result) {
                pollForCompletionUpdate(
                    this@AppWidget, context, webView, widgetSizes, appWidgetManager, appWidgetId
                )
            } else if (checkNr < 4) {
                pollForCompletionRetry(
                    this@AppWidget, context, webView, widgetSizes, appWidgetManager, appWidgetId, checkNr + 1
                )
            }
        }
    }

    private fun saveImageToFile(bitmap: Bitmap, context: Context) {
        saveImageToFile(bitmap, IMAGE_FILE_NAME, context)
    }

    /**
     * The PNG quality argument is ignored because PNG is lossless. MODE_PRIVATE overwrites the
     * previous image. A failure is only logged, and the widget still shows the bitmap it was
     * given.
     */
    private fun saveImageToFile(bitmap: Bitmap, filename: String, context: Context) {
        try {
            context.applicationContext.openFileOutput(filename, Context.MODE_PRIVATE).use { output ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun loadImageFromFile(context: Context): Bitmap? {
        return loadImageFromFile(IMAGE_FILE_NAME, context)
    }

    /**
     * Returns null when the file does not exist, which is the case before the first render and
     * after enable or disable, or when decodeStream cannot decode it. updateAppWidget then falls
     * back to the loading drawable.
     */
    private fun loadImageFromFile(filename: String, context: Context): Bitmap? {
        return try {
            context.applicationContext.openFileInput(filename).use { input ->
                BitmapFactory.decodeStream(input)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
    }

    /**
     * Runs when the last widget instance is removed. Several of the later calls repeat steps
     * cancelAlarm also takes, and each is wrapped so one failure does not stop the rest.
     */
    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        context.deleteFile(IMAGE_FILE_NAME)

        try {
            cancelAllCoroutines()
        } catch (_: Exception) {
        }
        AppWidget.cachedWebViews = null
        AppWidget.existing = false
        AppWidget.cancelLocationUpdates(context)
        cancelAlarm(context, appWidgetArray)
        try {
            WorkManager.getInstance(context).cancelUniqueWork("widgetUpdateWork")
        } catch (_: Exception) {
        }
        try {
            handler.removeCallbacksAndMessages(null)
        } catch (_: Exception) {
        }
    }

    /**
     * Runs on a resize and redraws only this id. onUpdate also overwrites appWidgetArray with just
     * this id, and the nextRefresh and 4-second gates still apply, so the redraw may be deferred.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    /**
     * Removes any image left from an earlier set of widgets, so the first placeholder is the
     * loading drawable.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        context.deleteFile(IMAGE_FILE_NAME)
        startLocationUpdates(context, 900000L) // Start location updates every 15 minutes
    }

    /**
     * Has three outcomes. Before nextRefresh it only reschedules; within 4 s of the stored
     * lastUpdate it retries in 5 s; otherwise it renders every id. A missing "lastUpdate" defaults
     * to now - 5000, which always passes the 4000 ms check.
     */
    override fun onUpdate(
        context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray
    ) {
        if (System.currentTimeMillis() > nextRefresh) {
            AppWidget.appWidgetArray = appWidgetIds
            val widgetPrefs = context.applicationContext.getSharedPreferences("widget_prefs", Context.MODE_PRIVATE)
            AppWidget.lastUpdate = widgetPrefs.getLong("lastUpdate", System.currentTimeMillis()-5000)
            if (System.currentTimeMillis()-AppWidget.lastUpdate > 4000) {
                try {
                    cancelAllCoroutines()
                } catch (_: Exception) {
                }
                // lastUpdate is checked once before the loop, so all ids render even though
                // updateAppWidget rewrites it for each one. Because of KEEP, only the first
                // startLocationUpdates call in the loop can enqueue anything.
                for (appWidgetId in appWidgetIds) {
                    // update position
                    startLocationUpdates(context, 15 * 60 * 1000L) // Every 15 min
                    super.onUpdate(context, appWidgetManager, appWidgetIds)
                    val location = Location("")
                    // 0.0 is used until a location broadcast has stored coordinates. A Location
                    // object is always passed on, so prepareWebView's own fallback never applies
                    // on this path.
                    val lat = widgetPrefs.getFloat("latitude", 0.0f)
                    val lon = widgetPrefs.getFloat("longitude", 0.0f)
                    location.latitude = lat.toDouble()
                    location.longitude = lon.toDouble()
                    try {
                        updateAppWidget(context, appWidgetManager, appWidgetId, location)
                    } catch (_: Exception) {
                        // A failed render tries again in 5 minutes, which is below 15 minutes and
                        // so takes the Handler path, provided nextRefresh has passed.
                        scheduleWidgetUpdate(context, 5*60*1000L)
                    }
                }
            } else {
                scheduleWidgetUpdate(context, 5000)
            }
        } else {
            scheduleWidgetUpdate(context, 30 * 60 * 1000L)
        }
    }

    /**
     * super.onReceive runs first, so update, deleted, disabled, enabled and options broadcasts
     * have already reached their callbacks before the checks below.
     */
    override fun onReceive(context: Context, intent: Intent?) {
        super.onReceive(context, intent)
        if (intent?.action == "locationUpdate") {
            // If an extra is missing, 10 is stored in its place.
            val latitude = intent.getFloatExtra("latitude", 10f)
            val longitude = intent.getFloatExtra("longitude", 10f)

            // Store the new coordinates
            val sharedPreferences = context.getSharedPreferences("widget_prefs", Context.MODE_PRIVATE)
            sharedPreferences?.edit()?.apply {
                putFloat("latitude", latitude)
                putFloat("longitude", longitude)
                apply()
            }
            // Reads the ids from the manager, because appWidgetArray is empty until the first
            // onUpdate. New coordinates reach the page only when prepareWebView creates a new
            // WebView, which happens once the previous render has nulled the cache slot.
            appWidgetArray = AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, AppWidget::class.java))
            scheduleWidgetUpdate(context, 0L)
        } else if (intent?.action !in arrayOf(
                AppWidgetManager.ACTION_APPWIDGET_UPDATE,
                AppWidgetManager.ACTION_APPWIDGET_DELETED,
                AppWidgetManager.ACTION_APPWIDGET_DISABLED
            )
        ) {
            // Any other broadcast, but for the update, which super.onReceive has handed to
            // onUpdate, and the removals, clears nextRefresh and schedules with delay 0, which
            // uses the Handler path.
            AppWidget.nextRefresh = 0L
            // ACTION_APPWIDGET_ENABLED and ACTION_APPWIDGET_OPTIONS_CHANGED are not in the list,
            // so they end here as well. For a resize, onUpdate has already run against the old
            // nextRefresh, and this reset then schedules a further update.
            AppWidget.scheduleWidgetUpdate(context, 0L)
        }
    }

    /**
     * Draws black text at x = 10 with its baseline at y = 25 on a white bitmap sized from the
     * widget options. No click handler is attached.
     */
    private fun printText(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        text: String
    ) {
        val views = RemoteViews(context.packageName, R.layout.app_widget)
        val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
        val sizes = Sizes(options!!)

        val newBitmap = Bitmap.createBitmap(
            sizes.minWidth, sizes.maxHeight, Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(newBitmap)
        val paint = Paint()
        paint.isAntiAlias = true
        canvas.drawColor(Color.WHITE)

        paint.color = Color.BLACK
        paint.textSize = 40f
        canvas.drawText(text, 10f, 25f, paint)

        views.setImageViewBitmap(R.id.draw, newBitmap)
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    /**
     * Draws the saved image unscaled at the top-left over white, so a larger image is cropped and
     * a smaller one leaves white margins. A tap sends an update broadcast for this widget alone;
     * using appWidgetId as the request code keeps each widget's PendingIntent separate.
     */
    private fun setImage(
        context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, image: Bitmap
    ) {
        val views = RemoteViews(context.packageName, R.layout.app_widget)

        // Create a new Bitmap and draw onto it
        val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
        val sizes = Sizes(options!!)
        val newBitmap = Bitmap.createBitmap(sizes.minWidth, sizes.maxHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(newBitmap)

        // Draw a white background
        canvas.drawColor(Color.WHITE)

        canvas.drawBitmap(
            image, 0f, 0f, null
        )

        // Set the new Bitmap as the ImageView's source
        views.setImageViewBitmap(R.id.draw, newBitmap)

        // install onClick listener
        val updateIntent = Intent(context, AppWidget::class.java)
        updateIntent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))

        val updatePendingIntent = PendingIntent.getBroadcast(
            context, appWidgetId, updateIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        views.setOnClickPendingIntent(R.id.draw, updatePendingIntent)

        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    /**
     * Shows the resource scaled to fit and centred by getScaledCenteredImage. As in the Bitmap
     * overload, a tap sends an update for this widget only.
     */
    private fun setImage(
        context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, image: Int
    ) {
        val views = RemoteViews(context.packageName, R.layout.app_widget)

        // Get the widget size
        val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
        val sizes = Sizes(options!!)

        // Create a new Bitmap and draw onto it
        val newBitmap = Bitmap.createBitmap(sizes.minWidth, sizes.maxHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(newBitmap)

        // Draw a white background
        canvas.drawColor(Color.WHITE)

        // Draw the image scaled and centered
        val loadingBitmap = getScaledCenteredImage(context, sizes.minWidth, sizes.maxHeight, image)
        views.setImageViewBitmap(R.id.draw, loadingBitmap)

        // Install onClick listener
        val updateIntent = Intent(context, AppWidget::class.java)
        updateIntent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))

        val updatePendingIntent = PendingIntent.getBroadcast(
            context, appWidgetId, updateIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        views.setOnClickPendingIntent(R.id.draw, updatePendingIntent)

        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    /**
     * Draws whatever the WebView currently shows onto a cleared transparent bitmap and saves it as
     * the next placeholder. The first updateAppWidget pushes the image; the second adds a click
     * that opens MainActivity. After a successful render, a tap therefore opens the app instead of
     * refreshing.
     */
    private fun setCanvas(
        context: Context,
        webView: WebView?,
        sizes: Sizes,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
    ) {
            val views = RemoteViews(context.packageName, R.layout.app_widget)
            val bitmap = Bitmap.createBitmap(
                sizes.minWidth, sizes.maxHeight, Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

            if (webView != null) {
                webView.draw(canvas)
            }

            views.setImageViewBitmap(R.id.draw, bitmap)
            saveImageToFile(bitmap, context)
            appWidgetManager.updateAppWidget(appWidgetId, views)
            val intent = Intent(context, MainActivity::class.java)
            val pendingIntent = PendingIntent.getActivity(
                context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

            // Set the main view of the widget to have this PendingIntent
            views.setOnClickPendingIntent(R.id.draw, pendingIntent)
            appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    /**
     * lastUpdate is stored before rendering starts, so an onUpdate arriving within 4 s is deferred
     * rather than starting a second render.
     */
    private fun updateAppWidget(
        context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, location: Location
    ) {
        AppWidget.lastUpdate = System.currentTimeMillis()
        val widgetPrefs = context.applicationContext.getSharedPreferences("widget_prefs", Context.MODE_PRIVATE)
        val editor = widgetPrefs.edit()
        editor.putLong("lastUpdate", AppWidget.lastUpdate)
        editor.apply()
        counter += 1
        val loadingBitmap = loadImageFromFile(context)

        if (!existing) {
            if (loadingBitmap != null) {
                setImage(context, appWidgetManager, appWidgetId, loadingBitmap)
            } else {
                setImage(context, appWidgetManager, appWidgetId, R.drawable.loading)
            }
        }

        // Built on the calling thread. If a cached WebView exists for this id, it is reused
        // together with the coordinates it was created with.
        val webView = prepareWebView(context, appWidgetId, location)

        val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
        val sizes = Sizes(options!!)

        // WebView calls belong on the main thread, so the IO coroutine switches straight to Main.
        // Polling then continues through callbacks and delayed posts outside the job.
        val widgetUpdateJob = CoroutineScope(Dispatchers.IO).launch {
            // The WebView has to be polled on the main thread
            withContext(Dispatchers.Main) {
                pollForCompletion(context, webView, sizes, appWidgetManager, appWidgetId)
            }
        }
        // If adding to the list throws, it is replaced with a new list that holds only this job.
        try {
            widgetUpdateJobs.add(widgetUpdateJob) // Track the coroutine
        } catch (e: Exception) {
            widgetUpdateJobs = mutableListOf()
            widgetUpdateJobs.add(widgetUpdateJob)
        }
    }

    /**
     * Keeps the aspect ratio by using the smaller scale factor. Example: a 300×200 widget and a
     * 100×100 image give scales 3 and 2, so the image becomes 200×200 and is drawn at x = 50, y =
     * 0. Sizes are truncated by toInt, and the image is enlarged or shrunk as needed.
     */
    private fun getScaledCenteredImage(
        context: Context,
        widgetWidth: Int,
        widgetHeight: Int,
        imageResId: Int
    ): Bitmap {
        // Decode the resource into a Bitmap
        val originalBitmap = BitmapFactory.decodeResource(context.resources, imageResId)

        // Scale the Bitmap to fit inside the widget dimensions
        val scaleWidth = widgetWidth.toFloat() / originalBitmap.width
        val scaleHeight = widgetHeight.toFloat() / originalBitmap.height
        val scale = Math.min(scaleWidth, scaleHeight) // Scale to fit

        val scaledWidth = originalBitmap.width * scale
        val scaledHeight = originalBitmap.height * scale

        // Create the scaled Bitmap
        val scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, scaledWidth.toInt(), scaledHeight.toInt(), true)

        // Create a new Bitmap to hold the result (centered scaled image)
        val resultBitmap = Bitmap.createBitmap(widgetWidth, widgetHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(resultBitmap)

        // Fill background with white
        canvas.drawColor(Color.WHITE)

        // Calculate the position to center the scaled image
        val xOffset = (widgetWidth - scaledWidth) / 2f
        val yOffset = (widgetHeight - scaledHeight) / 2f

        // Draw the scaled image onto the canvas
        canvas.drawBitmap(scaledBitmap, xOffset, yOffset, null)

        return resultBitmap
    }

    /**
     * Creates the WebView with the application context and caches it by id. Coordinates are
     * written into the page as window.lat and window.lon only when it is created. Encoding the
     * markup as Base64 and passing "base64" lets loadData take it without percent-escaping.
     */
    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    private fun prepareWebView(context: Context, appWidgetId: Int, location: Location?): WebView {
        if (cachedWebViews == null) {
            cachedWebViews = SparseArray()
        }
        var webView = cachedWebViews!![appWidgetId]
        if (webView == null) {
            webView = WebView(context.applicationContext)
            cachedWebViews!!.put(appWidgetId, webView)
            webView.setBackgroundColor(Color.TRANSPARENT) // Transparent background

            // These fallbacks apply only to a null location; the expression yields either the
            // Double or the Int, and either is interpolated as text.
            val lat = location?.latitude ?: 72
            val lon = location?.longitude ?: 5

            val encodedHtml = Base64.encodeToString(
                """
                    <!DOCTYPE html>
                    <html lang="de">
                    <head>
                        <meta name="robots" content="noindex, nofollow" />
                        <meta charset="UTF-8">
                        <meta name="viewport" content="width=device-width, initial-scale=1.0">
                        <title>weather-site.example</title>
                        <link rel="stylesheet" href="https://weather-site.example/widget.css">
                        <script>
                            window.lat = $lat;
                            window.lon = $lon;
                        </script>
                        <script src="https://weather-site.example/jfdkhfieuwhfkenckejwif8943uijd9843urj8d943urjd98u43jf89jcj934jf98j439.js"></script>
                    </head>
                    <body>
                    <div id="background"></div> 
                    <div id="weather-info" class="weather-info">
                        <center>
                        <div id="temperature">.</div>
                        <img id="weather-icon"  alt="Weather Icon">
                        </center>
                    </div>
                    <div id="logo-box">
                        <img id="logo" src="https://weather-site.example/logo.png" alt="weather-site.example">
                    </div>
                    </body>
                    </html>
                    """.toByteArray(), Base64.DEFAULT
            )

            // Scripts must be enabled both for the page's own scripts and for the isWeatherLoaded
            // check in pollForCompletion.
            webView.settings.javaScriptEnabled = true
            webView.settings.setGeolocationEnabled(true)
            webView.webChromeClient = object : WebChromeClient() {}
            webView.loadData(encodedHtml, "text/html", "base64")
        }
        return webView
    }
}
