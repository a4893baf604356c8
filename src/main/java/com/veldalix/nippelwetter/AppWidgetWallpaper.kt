/*
 * Keeps a home-screen widget and the system wallpaper in step with a remote web page that shows
 * temperature, an icon and a logo. An update comes in through onUpdate, onReceive or a scheduled
 * broadcast. updateAppWidget then shows the cached PNGs or a loading image and starts a background
 * job. pollForCompletion takes the WebViews that prepareWebView builds and waits for the page's
 * loaded flag. It then snapshots both views into bitmaps, saves them and pushes them to the widget
 * and the wallpaper. Shared state lives in the companion object and is partly mirrored in the
 * "widget_prefs" preferences, and nextRefresh stops any rendering until that time has passed.
 */
package com.veldalix.nippelwetter

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.WallpaperManager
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
import android.util.DisplayMetrics
import android.util.SparseArray
import android.view.WindowManager
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.RemoteViews

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf

import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import unnamed.LocationUpdateWorker
import unnamed.WidgetUpdateWorker

/**
 * Implementation of App Widget functionality.
 */
class AppWidgetWallpaper : AppWidgetProvider() {

    /**
     * Waits for both WebViews to set window.isWeatherLoaded, then renders them. The wall view is
     * checked first and the widget view only after it reports true, so a retry always starts again
     * from the wall view. Each retry waits (checkNr+1)² × 5000 ms: 5 s, 20 s, 45 s and then 80 s.
     * The call with checkNr 4 is the last one, so the whole wait ends after about 150 s. If the
     * flag is still false at that point, nothing is drawn and the WebViews are neither destroyed
     * nor removed from the cache.
     */
    fun pollForCompletion(context: Context, webViewWall: WebView, webViewWidget: WebView, displayMetrics: DisplayMetrics, widgetSizes: Sizes, appWidgetManager: AppWidgetManager, appWidgetId: Int, checkNr : Int = 0) {
        // Injektieren Sie JavaScript, um zu prüfen, ob die Wetterdaten geladen sind
        webViewWall.evaluateJavascript("(function() { return window.isWeatherLoaded ? true : false; })();") { result ->
            if("true" == result){
                // evaluateJavascript hands over the JSON form of the returned value, so a loaded
                // page yields the string "true" and anything else, including null, counts as not
                // loaded.
                webViewWidget.evaluateJavascript("(function() { return window.isWeatherLoaded ? true : false; })();") { result ->
                    if("true" == result){
                        // The wallpaper snapshot is taken at the display's pixel size, and the
                        // widget snapshot uses the widget's minWidth × maxHeight.
                        setCanvas(context,webViewWall,displayMetrics)
                        setCanvas(context,webViewWidget,widgetSizes,appWidgetManager, appWidgetId)
                        try {
                            // Clearing the cache entries makes the next prepareWebView call build
                            // fresh views for this widget id, because these views are destroyed
                            // right after.
                            cachedWebViewsWall?.put(appWidgetId, null)
                            cachedWebViewsWidget?.put(appWidgetId, null)
                            webViewWall.destroy()
                            webViewWidget.destroy()
                        } catch (_ : Exception){}
                    } else if(checkNr < 4){
                        // Retries are posted on the main looper because WebView calls have to run
                        // on the UI thread. Example: when checkNr is 1, the next attempt runs
                        // 2×2×5000 = 20000 ms later with checkNr 2.
                        Handler(Looper.getMainLooper()).postDelayed({
                            pollForCompletion(context, webViewWall,webViewWidget, displayMetrics, widgetSizes, appWidgetManager, appWidgetId, (checkNr + 1))
                        }, ((checkNr + 1) * (checkNr + 1) * 5000).toLong()) // Wachsender Abstand zwischen den Versuchen
                    }
                }
            } else if(checkNr < 4){
                Handler(Looper.getMainLooper()).postDelayed({
                    pollForCompletion(context, webViewWall,webViewWidget, displayMetrics, widgetSizes, appWidgetManager, appWidgetId, (checkNr + 1))
                }, ((checkNr + 1) * (checkNr + 1) * 5000).toLong()) // Wachsender Abstand zwischen den Versuchen
            }
        }
    }

    /**
     * Writes the bitmap as a PNG into the app's private files directory and replaces any file with
     * the same name. PNG is lossless, so the quality value 100 has no effect. Any failure is
     * printed and ignored, so a write that fails leaves the previous file or no file at all.
     */
    private fun saveImageToFile(bitmap: Bitmap, filename: String, context: Context) {
        try {
            val fileOutputStream: FileOutputStream =
                context.applicationContext.openFileOutput(
                    filename,
                    Context.MODE_PRIVATE,
                )
            // use closes the stream even when compress throws.
            fileOutputStream.use {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns null when the file is missing, because openFileInput throws and the exception is
     * caught. It also returns null when BitmapFactory cannot decode the data. Callers treat null
     * as "no cached image".
     */
    private fun loadImageFromFile(filename: String, context: Context): Bitmap? {
        return try {
            val fileInputStream: FileInputStream = context.applicationContext.openFileInput(filename)
            fileInputStream.use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * No clean-up per widget; shared state is only reset when the last instance goes away in
     * onDisabled.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // Widget löschen
    }

    /**
     * Undoes everything onEnabled and the scheduler set up, once the last widget instance is
     * removed.
     */
    override fun onDisabled(context: Context) {
        // Widget deaktiviert (alle Instanzen entfernt)
        super.onDisabled(context)
        // Deleting the cached snapshots means a new first widget starts with the loading image and
        // not with stale pictures.
        context.deleteFile("image_widget.png")
        context.deleteFile("image_wall.png")
        // Alle laufenden Coroutines abbrechen
        try {
            cancelAllCoroutines()
        } catch (_ : Exception) {
        }
        // Resetting nextRefresh to 0 lets the next onUpdate render at once, without waiting for an
        // earlier long schedule.
        nextRefresh = 0
        cachedWebViewsWall = null
        cachedWebViewsWidget = null
        existing = false
        // cancelAlarm rebuilds the alarm PendingIntent from appWidgetArray[0]. If no update ever
        // filled that array, the index throws inside cancelAlarm and that exception is swallowed
        // there.
        cancelLocationUpdates(context)
        cancelAlarm(context, appWidgetArray)
        try {
            val workManager = WorkManager.getInstance(context)
            workManager.cancelUniqueWork("wallpaperUpdateWork")
        } catch (_: Exception) {
        }
        try {
            handler.removeCallbacksAndMessages(null)
        } catch (_ : Exception){}
        try {
            // Setzen Sie das vorherige Hintergrundbild
            context.let { ctx ->
                val previousWallpaper = loadImageFromFile("oldWallpaper.png", ctx);
                // The backup bitmap comes from "oldWallpaper.png", which onEnabled saves before
                // this widget first changes the wallpaper.
                val wallpaperManager = WallpaperManager.getInstance(ctx)
                wallpaperManager.setBitmap(previousWallpaper)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Resetting "existing" and "counter" here keeps these preference values from leaking into
        // the next time the widget is enabled.
        val sharedPref =
            context.applicationContext.getSharedPreferences("widget_prefs", Context.MODE_PRIVATE)
        with(sharedPref.edit()) {
            putBoolean("existing", false)
            putInt("counter", 0)
            apply()
        }
    }

    /**
     * A resize or other options change triggers a full update for that single widget, so the
     * snapshot is re-rendered at the new size.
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
     * Runs once when the first instance of this provider is placed. It clears old snapshots, backs
     * up the current wallpaper and starts the periodic location work.
     */
    override fun onEnabled(context: Context) {
        // Erfolgt das erste mal wenn man der erste Widget wird
        nextRefresh = 0
        super.onEnabled(context)
        try {
            // Without the cached PNGs, updateAppWidget shows the loading image on the wallpaper
            // until a fresh render arrives.
            context.deleteFile("image_widget.png")
            context.deleteFile("image_wall.png")
        } catch (_: Exception) {
        }
        try {
            // Das bisherige Hintergrundbild sichern, onDisabled setzt es wieder
            WallpaperManager.getInstance(context).getWallpaperFile(WallpaperManager.FLAG_SYSTEM)?.use {
                // getWallpaperFile can return null, for example when a live wallpaper is active;
                // the safe call then skips the backup.
                saveImageToFile(BitmapFactory.decodeFileDescriptor(it.fileDescriptor), "oldWallpaper.png", context)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // 15 minutes is WorkManager's minimum periodic interval, so this is the shortest period a
        // PeriodicWorkRequest allows.
        startLocationUpdates(context, 15 * 60 * 1000) // Update every 15 minutes
    }

    //This function will make updates to the coroutine and widgets
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // While nextRefresh lies in the future, a long schedule is already pending and no
        // rendering happens. nextRefresh is 0 after onEnabled and onDisabled, so the first update
        // always passes this check.
        if (System.currentTimeMillis() > nextRefresh) {
            // There is no scheduled refresh - this is a normal or scheduled refresh or first refresh.
            appWidgetArray = appWidgetIds
            val applicationContext = context.applicationContext
            val sharedPreferences = applicationContext.getSharedPreferences("widget_prefs", Context.MODE_PRIVATE)

            // Check if enough time has passed since the last update
            val fiveSecondsAgo = System.currentTimeMillis() - 5000 // 5 seconds rebound prevention
            // The fallback is 5000 ms ago, so on a first run with no stored value the elapsed-time
            // check below sees 5000 > 4000 and continues.
            lastUpdate = sharedPreferences.getLong("lastUpdate", fiveSecondsAgo);

            // This check keeps renders at least 4 s apart across all sources. For example, if a
            // stored lastUpdate is 2 s old, the code takes the else branch and retries through a 5
            // s Handler broadcast.
            if (System.currentTimeMillis() - lastUpdate > 4000)
            {
                // Background jobs from an earlier pass are cancelled before new ones start, so
                // only the latest render for each widget keeps running.
                cancelAllCoroutines()
                // Widgets für den Wallpaper aktualisieren.
                for (appWidgetId in appWidgetIds) {

                    // Widget-Instanz aktualisieren.
                    // Standortkoordinaten abrufen (z.B. latitude, longitude)
                    val location = Location("")
                    try {
                        // The KEEP policy means that this repeated call only enqueues the location
                        // work when it does not already exist, and it never restarts an existing
                        // period.
                        startLocationUpdates(context, 15 * 60 * 1000) // Update every 15 minutes
                        super.onUpdate(context, appWidgetManager, appWidgetIds)
                        // Coordinates come from the values onReceive stored under
                        // "locationUpdate". If none were stored yet, 0.0/0.0 is used.
                        location.latitude = sharedPreferences.getFloat("latitude", 0.0f).toDouble()
                        location.longitude = sharedPreferences.getFloat("longitude", 0.0f).toDouble()
                    } catch (_: Exception) {
                        location.latitude = 0.0
                        location.longitude = 0.0
                    }
                    try {
                        // If a widget fails, a retry is scheduled about 5 minutes later. The extra
                        // 1 ms has no effect on the branch choice in scheduleWidgetUpdate, because
                        // that choice depends only on nextRefresh and the 15-minute threshold.
                        updateAppWidget(context, appWidgetManager, appWidgetId, location)
                    } catch (exception : Exception){
                        scheduleWidgetUpdate(context,300001) // Nach 5 Minuten
                    }
                }
            }
            else
            {
                // Too soon after the last render, so the code asks again later. With nextRefresh
                // not in the future, this takes the Handler branch and broadcasts
                // ACTION_APPWIDGET_UPDATE after 5000 ms.
                scheduleWidgetUpdate(context,5000) // alle 5 Sekunden
            }
        } else {
            // Update for x min or when there is no refresh.
            scheduleWidgetUpdate(context,30 * 60 * 1000) // Alle 30 Minuten
            // Because nextRefresh is still in the future here, scheduleWidgetUpdate takes its
            // first branch. That branch ignores the 30-minute delay and sets up the 305000 ms work
            // and alarm.
            return
        }
    }

    /**
     * super.onReceive runs first, so the standard widget actions still reach onUpdate, onDeleted
     * and the other callbacks.
     */
    override fun onReceive(context: Context, intent: Intent?) {
        super.onReceive(context, intent)
        if (intent?.action == "locationUpdate") {
            // Coordinates arrive as floats and default to 10f when an extra is missing. They are
            // stored as floats, which is why onUpdate reads them with getFloat.
            val latitude = intent.getFloatExtra("latitude", 10f)
            val longitude = intent.getFloatExtra("longitude", 10f)
            val sharedPreferences = context.getSharedPreferences("widget_prefs", Context.MODE_PRIVATE)
            sharedPreferences?.edit()?.apply {
                // Speichern Sie die Standortdaten in den SharedPreferences
                putFloat("latitude", latitude)
                putFloat("longitude", longitude)
                apply()
            }
            // The id list is refreshed from the system here because a location broadcast carries
            // no widget ids, and scheduleWidgetUpdate needs appWidgetArray[0] for its request
            // code.
            appWidgetArray = AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, AppWidgetWallpaper::class.java))
            scheduleWidgetUpdate(context,0)
        } else if (intent?.action !in arrayOf(AppWidgetManager.ACTION_APPWIDGET_UPDATE, AppWidgetManager.ACTION_APPWIDGET_DELETED, AppWidgetManager.ACTION_APPWIDGET_DISABLED)) {
            // Any other action, including a null intent (null is not in the array), clears the
            // pending long schedule and asks for an immediate refresh. The standard update,
            // deleted and disabled actions are left out, so the broadcasts the scheduler itself
            // sends do not loop back into a new schedule.
            nextRefresh = 0
            scheduleWidgetUpdate(context, 0)
        }
    }


    /**
     * Draws a line of black text on a white bitmap of the widget's size (minWidth × maxHeight) and
     * sets that bitmap as the widget's image.
     */
    private fun printText(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, text : String){
        // Konstruieren Sie die RemoteViews
        val views = RemoteViews(context.packageName, R.layout.app_widget_wallpaper)

        // Widgetgröße ermitteln
        val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
        val widgetSizes = Sizes(options)

        // Bitmap erstelen
        val bitmap = Bitmap.createBitmap(widgetSizes.minWidth, widgetSizes.maxHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint()
        paint.isAntiAlias = true

        // Hintergrund zeichnen
        canvas.drawColor(Color.WHITE)

        // Text zeichnen
        paint.color = Color.BLACK
        paint.textSize = 40f
        // The y value is the text baseline, so with a 40 px text size the tops of tall letters are
        // partly cut off above the bitmap edge.
        canvas.drawText(text, 10f, 25f, paint)

        // Text auf die Bitmap drucken
        views.setImageViewBitmap(R.id.draw, bitmap)

        // Widget aktualisieren
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    /**
     * Only IOException is caught here, so other exceptions thrown by setBitmap reach the caller.
     */
    private fun setWallpaperImage(context: Context, bitmap: Bitmap) {
        try {
            val wallpaperManager = WallpaperManager.getInstance(context)
            wallpaperManager.setBitmap(bitmap)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Fits a drawable resource to the screen's pixel size and uses the result as the wallpaper;
     * updateAppWidget uses it for the loading image.
     */
    private fun setWallpaperImage(context: Context, image : Int) {
        val displayMetrics = DisplayMetrics()

        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // Fills displayMetrics with the default display's size, which sets the wallpaper bitmap's
        // dimensions.
        windowManager.defaultDisplay.getMetrics(displayMetrics);

        // Extrahieren der Bildschirmbreite und -höhe
        val screenWidth = displayMetrics.widthPixels
        val screenHeight = displayMetrics.heightPixels

        // The image is letterboxed on white, as getScaledCenteredImage describes below.
        val bitmap = getScaledCenteredImage(context,screenWidth, screenHeight,image)
        setWallpaperImage(context, bitmap)
    }

    /**
     * Snapshots the wallpaper WebView at the screen's pixel size, then saves it as
     * "image_wall.png" and makes it the wallpaper. The saved file is what updateAppWidget shows on
     * the next pass before a new render finishes.
     */
    private fun setCanvas(context: Context, webView: WebView?, sizes: DisplayMetrics) {
        // Konstruieren Sie die RemoteViews
        val views = RemoteViews(context.packageName, R.layout.app_widget_wallpaper)
        val bitmap = Bitmap.createBitmap(sizes.widthPixels, sizes.heightPixels, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // CLEAR mode wipes every pixel to fully transparent, so the page's transparent background
        // stays transparent in the bitmap.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        webView?.draw(canvas)
        views.setImageViewBitmap(R.id.draw, bitmap)
        // The file is saved before the wallpaper is set, so the cached copy exists even if setting
        // the wallpaper fails.
        saveImageToFile(bitmap, "image_wall.png", context)
        setWallpaperImage(context, bitmap)
    }

    /**
     * Resource variant: scales a drawable to the widget's size, then hands it to the bitmap
     * variant below, which also sets the click action.
     */
    private fun setWidgetImage(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, image : Int, intentAction : String = "openApp"){
        // Widgetgröße ermitteln
        val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
        val widgetSizes = Sizes(options)
        // Sizes gives minWidth and maxHeight; the same pair is used for every widget bitmap in
        // this class.
        val bitmap = getScaledCenteredImage(context,widgetSizes.minWidth, widgetSizes.maxHeight,image)
        setWidgetImage(context,bitmap,appWidgetManager,appWidgetId,intentAction)
    }

    /**
     * Copies the bitmap into a bitmap of the widget's exact size and sets it on the layout's
     * "draw" view. It also attaches a click action chosen by intentAction.
     */
    private fun setWidgetImage(context: Context, bitmap: Bitmap, appWidgetManager: AppWidgetManager, appWidgetId: Int, intentAction : String = "openApp"){
        // RemoteViews Objekt holen
        val views = RemoteViews(context.packageName, R.layout.app_widget_wallpaper)

        // Widgetgröße ermitteln
        val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
        val widgetSizes = Sizes(options)

        // Höhe und Breite
        val widgetBitmap = Bitmap.createBitmap(widgetSizes.minWidth,widgetSizes.maxHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(widgetBitmap)
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // The source is drawn at the origin without scaling, so anything larger than minWidth ×
        // maxHeight is cut off at the right and bottom.
        canvas.drawBitmap(bitmap, 0f, 0f, null)
        views.setImageViewBitmap(R.id.draw, widgetBitmap)


        // PendingIntent erstellen, um die App zu öffnen, wenn das Bild angeklickt wird
        var pendingIntent: PendingIntent? = null
        // "openApp" opens MainActivity and "refresh" broadcasts an update to every instance. Any
        // other value leaves pendingIntent null, so the click action on the "draw" view is
        // removed.
        if(intentAction == "openApp") {
            // The widget id is used as the request code, so each widget keeps its own
            // PendingIntent. FLAG_UPDATE_CURRENT replaces the extras of an existing one.
            pendingIntent = PendingIntent.getActivity(
                context,
                appWidgetId,
                Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        } else if(intentAction == "refresh") {
            // The broadcast carries all current ids of this provider, so one tap refreshes every
            // instance and not just the tapped one.
            val intent = Intent(context, AppWidgetWallpaper::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_IDS,
                    AppWidgetManager.getInstance(context).getAppWidgetIds(
                        ComponentName(
                            context,
                            AppWidgetWallpaper::class.java
                        )
                    )
                )
            }
            pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }
        // setOnClickPendingIntent must be set before updateAppWidget, because the RemoteViews are
        // sent as a whole.
        views.setOnClickPendingIntent(R.id.draw, pendingIntent)

        // Instruieren Sie den App-Widget-Manager, das Widget zu aktualisieren
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    /**
     * Snapshots the widget WebView at minWidth × maxHeight, then saves it as "image_widget.png"
     * and shows it with the default "openApp" click action. Any exception is swallowed, so a
     * failed render leaves the widget as it was.
     */
    private fun setCanvas(context: Context, webView: WebView?, sizes: Sizes, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            // Konstruieren Sie die RemoteViews
            val views = RemoteViews(context.packageName, R.layout.app_widget_wallpaper)

            // Höhe und Breite
            val bitmap = Bitmap.createBitmap(sizes.minWidth, sizes.maxHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            // A null WebView leaves the bitmap fully transparent, and that transparent image is
            // still saved and shown.
            webView?.draw(canvas)
            views.setImageViewBitmap(R.id.draw, bitmap)
            // This cached file decides the path in updateAppWidget: when it is present, the cached
            // images are shown; when it is missing, the loading image is shown.
            saveImageToFile(bitmap, "image_widget.png", context)
            setWidgetImage(context, bitmap,appWidgetManager,appWidgetId)
        } catch (_ : Exception){}
    }

    /**
     * Runs on every accepted update for a widget. It stamps lastUpdate, bumps and stores the
     * counter, shows cached or loading images unless "existing" is true, then starts
     * updateAppWidgetJob on an IO coroutine.
     */
    private fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, location: Location) {
        val applicationContext = context.applicationContext
        val sharedPreferences = applicationContext.getSharedPreferences("widget_prefs", Context.MODE_PRIVATE)

        // This timestamp is what the next onUpdate compares against its 4000 ms limit, once the
        // apply() below has written it to preferences.
        lastUpdate = System.currentTimeMillis()
        try {
            // The stored counter wins over the in-memory one, so the count survives process
            // restarts. For example, a stored value of 3 becomes 4 and is written back.
            counter = sharedPreferences.getInt("counter", counter)
        } catch (_ : Exception){
            counter = 0;
        }
        counter += 1
        try {
            with(sharedPreferences.edit()) {
                putLong(
                    "lastUpdate",
                    lastUpdate
                )
                putInt("counter", counter) // Speichern Sie den neuen Counter-Wert
                apply()
            }
        } catch (_: Exception) {}
        try {
            // When the preference is missing, the current in-memory value is used as the fallback.
            existing = sharedPreferences.getBoolean("existing", existing)
        } catch (_ : Exception){
            existing = true
        }
        try {
            val widget = loadImageFromFile("image_widget.png", context)
            // The placeholder images are only shown while "existing" is false. A cached widget
            // image without a cached wallpaper image updates the widget and leaves the wallpaper
            // unchanged.
            if(!existing){
                if(widget == null){
                    // Ladebild für den Wallpaper
                    setWallpaperImage(context,R.drawable.loading)
                }
                else{
                    // Das Bild für den widget
                    setWidgetImage(context, widget, appWidgetManager, appWidgetId)
                    // Das Bild für den Wallpaper
                    val wall = loadImageFromFile("image_wall.png", context)
                    if(wall != null){
                        setWallpaperImage(context, wall)
                    }
                }
            }
        } catch (_: Exception){}

        // Aktualisierung im Hintergrund starten
        val job = CoroutineScope(Dispatchers.IO).launch {
            // The job receives this provider instance, the preferences, the id, the location and
            // the manager. It runs on Dispatchers.IO, so any work with WebViews has to move back
            // to the main thread.
            updateAppWidgetJob(context, this@AppWidgetWallpaper, sharedPreferences, appWidgetId, location, appWidgetManager)
        }
        try{
            // Jobs are collected so cancelAllCoroutines can stop them on the next accepted update
            // or on disable. If add throws, a fresh list is created and the job is added to it.
            widgetUpdateJobs.add(job)
        }
        catch (_ : Exception){
            widgetUpdateJobs = mutableListOf()
            widgetUpdateJobs.add(job)
        }
    }

    /**
     * Scales a drawable uniformly to fit inside the target size and centres it on a white
     * background. Example: a 100×100 image in a 400×200 area gives a scale of min(4, 2) = 2, so a
     * 200×200 image is drawn at left 100, top 0.
     */
    private fun getScaledCenteredImage(context: Context, widgetWidth: Int, widgetHeight: Int, imageResId: Int): Bitmap {
        val originalBitmap = BitmapFactory.decodeResource(context.resources, imageResId)
        // Taking the smaller factor makes both sides fit, so nothing is cropped and any free space
        // becomes white bars.
        val scaleFactor = minOf(
            widgetWidth / originalBitmap.width.toFloat(),
            widgetHeight / originalBitmap.height.toFloat()
        )

        val scaledWidth = originalBitmap.width * scaleFactor
        val scaledHeight = originalBitmap.height * scaleFactor

        val scaledBitmap = Bitmap.createScaledBitmap(
            originalBitmap,
            scaledWidth.toInt(),
            scaledHeight.toInt(),
            true
        )

        // The result always has the exact target size, whatever the source's aspect ratio.
        val resultBitmap = Bitmap.createBitmap(widgetWidth, widgetHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(resultBitmap)
        canvas.drawColor(Color.WHITE)

        // The offsets are computed as floats before toInt truncation. For the 400×200 example they
        // are (400−200)/2 = 100 and (200−200)/2 = 0.
        val left = (widgetWidth - scaledWidth) / 2
        val top = (widgetHeight - scaledHeight) / 2

        canvas.drawBitmap(scaledBitmap, left, top, null)

        return resultBitmap
    }


    /**
     * Returns the wall and widget WebViews for one widget id, creating and loading them on first
     * use. Both views are created and cached together, and the wall view's presence decides
     * whether a new pair is built. Cached views are returned as they are, even if their pages are
     * still loading.
     */
    fun prepareWebView(context: Context, appWidgetId: Int, location: Location?): Array<WebView> {
        // The caches are built lazily because onDisabled sets them to null.
        if (cachedWebViewsWall == null) {
            cachedWebViewsWall = SparseArray()
        }
        if (cachedWebViewsWidget == null) {
            cachedWebViewsWidget = SparseArray()
        }
        var webViewWall = cachedWebViewsWall?.get(appWidgetId);
        var webViewWidget = cachedWebViewsWidget?.get(appWidgetId);
        // A new pair is built when the wall view is missing, which happens on first use and after
        // pollForCompletion clears the entry.
        if (webViewWall == null) {
            webViewWall = WebView(context.applicationContext)
            webViewWidget = WebView(context.applicationContext)
            cachedWebViewsWall?.put(appWidgetId, webViewWall);
            cachedWebViewsWidget?.put(appWidgetId, webViewWidget);
            webViewWall.setBackgroundColor(Color.TRANSPARENT);
            webViewWidget.setBackgroundColor(Color.TRANSPARENT);
            // When location is null, the fixed fallbacks in the code are used. These are whole
            // numbers, not doubles, and are written straight into the page script as window.lat
            // and window.lon.
            val lat = location?.latitude ?: 72
            val lon = location?.longitude ?: 5
            // Erzeuge den HTML-Code, um die Seite zu simulieren
            val htmlWall = """
                    <!DOCTYPE html>
                    <html lang="de">
                    <head>
                        <meta name="robots" content="noindex, nofollow" />
                        <meta charset="UTF-8">
                        <meta name="viewport" content="width=device-width, initial-scale=1.0">
                        <title>weather-widget.example</title>
                        <link rel="stylesheet" href="https://weather-widget.example/style.css">
                        <script>
                            window.lat = $lat;
                            window.lon = $lon;
                        </script>
                        <script src="https://weather-widget.example/jfdkhfieuwhfkenckejwif8943uijd9843urj8d943urjd98u43jf89jcj934jf98j439.js"></script>
                    </head>
                    <body>
                    <div id="background"></div> 
                    </body>
                    </html>
                    """
            // loadData with "base64" encoding avoids having to escape characters such as '#' and
            // '%' in the inline HTML and CSS.
            val encodedHtmlWall = Base64.encodeToString(htmlWall.toByteArray(), Base64.DEFAULT)
            webViewWall.settings.javaScriptEnabled = true;
            webViewWall.settings.setGeolocationEnabled(true)
            // The prompt handler grants geolocation to every origin without asking the user. The
            // last argument, false, means the decision is not remembered, so the handler runs
            // again on each request.
            webViewWall.webChromeClient = object : WebChromeClient() {
                override fun onGeolocationPermissionsShowPrompt(
                    origin: String?,
                    callback: GeolocationPermissions.Callback?
                ) {
                    // Erlauben Sie den Zugriff auf die Standortdienste
                    callback?.invoke(origin, true, false)
                }
            }
            // Lade die Base64-URL in das WebView
            webViewWall.loadData(encodedHtmlWall, "text/html", "base64")
            val htmlWidget = """
                    <!DOCTYPE html>
                    <html lang="de">
                    <head>
                        <meta name="robots" content="noindex, nofollow" />
                        <meta charset="UTF-8">
                        <meta name="viewport" content="width=device-width, initial-scale=1.0">
                        <title>weather-widget.example</title>
                        <link rel="stylesheet" href="https://weather-widget.example/style.css">
                        <script>
                            window.lat = $lat;
                            window.lon = $lon;
                        </script>
                        <script src="https://weather-widget.example/jfdkhfieuwhfkenckejwif8943uijd9843urj8d943urjd98u43jf89jcj934jf98j439.js"></script>
                        <style>
                            #weather-info {
                                display: flex;
                                flex-direction: column; /* Stack items vertically */
                                align-items: center; /* Center items horizontally */
                                justify-content: center; /* Center items vertically */
                                background-color: rgba(255, 255, 255, 0);
                                padding: 7px;
                                margin: 0 auto; /* Center the element horizontally */
                                position: absolute;
                                top: 0;
                                left: 0;
                                right: 0; /* Ensure full width */
                                bottom: 0; /* Ensure full height */
                                height: 100%;
                            }
                            #temperature {
                                font-size: 55pt;
                                color: #FFFFFF;
                                font-family: "Lucida Console", "Courier New", monospace;
                                margin: 0px 0; /* Add some space between the elements */
                            }
                            #weather-icon, #logo {
                                width: 80px; /* Adjust as needed */
                                height: 80px; /* Adjust as needed for logo if different from weather icon */
                                margin: 0px 0; /* Add some space between the elements */
                            }
                            #logo {
                                width: auto; /* Adjust based on the logo's aspect ratio */
                                height: 60px; /* Adjust as needed */
                            }
                        </style>	
                    </head>
                    <body>
                        <div id="weather-info" class="weather-info">
                            <img id="logo" src="https://weather-widget.example/logo.png" alt="weather-widget.example">
                            <div id="temperature">Loading...</div>
                            <img id="weather-icon" alt="Weather Icon">
                        </div>
                    </body>
                    </html>
                    """
            // The widget page differs only in its inline layout: a centred column with the logo, a
            // large white temperature text and the icon over a transparent background.
            val encodedHtmlWidget = Base64.encodeToString(htmlWidget.toByteArray(), Base64.DEFAULT)
            webViewWidget.settings.javaScriptEnabled = true;
            webViewWidget.settings.setGeolocationEnabled(true)
            webViewWidget.webChromeClient = object : WebChromeClient() {
                override fun onGeolocationPermissionsShowPrompt(
                    origin: String?,
                    callback: GeolocationPermissions.Callback?
                ) {
                    // Erlauben Sie den Zugriff auf die Standortdienste
                    callback?.invoke(origin, true, false)
                }
            }
            // Lade die Base64-URL in das WebView
            webViewWidget.loadData(encodedHtmlWidget, "text/html", "base64")
        }
        // The !! checks rely on the wall and widget entries always being created and cleared
        // together.
        return arrayOf(webViewWall!!, webViewWidget!!);
    }

    /**
     * State is kept here because the system creates a new AppWidgetProvider instance for each
     * broadcast, so instance fields would not survive from one call to the next. It still resets
     * when the process dies, which is why several values are also kept in preferences.
     */
    companion object {
        /**
         * Both caches are keyed by widget id. pollForCompletion puts null into an entry once its
         * views are destroyed.
         */
        internal var cachedWebViewsWall: SparseArray<WebView>? = null //Array of webviews
        internal var cachedWebViewsWidget: SparseArray<WebView>? = null //Array of webviews
        internal var counter : Int = 0
        /**
         * Mirrors the "existing" preference. When it is true, updateAppWidget skips the cached and
         * loading images.
         */
        internal var existing = false
        /**
         * Time in epoch milliseconds until which onUpdate renders nothing. It is set only by the
         * long-delay branch of scheduleWidgetUpdate and reset to 0 by onEnabled, onDisabled and
         * some onReceive paths.
         */
        private var nextRefresh : Long = 0 //Next scheduled refresh.
        /**
         * Ids of the last update. Its first entry is the request code for every alarm and Handler
         * broadcast, so while it is empty, scheduling and cancelling fail and the failure is
         * swallowed.
         */
        private var appWidgetArray : IntArray = intArrayOf()
        /**
         * In-memory copy of the "lastUpdate" preference; onUpdate reads it back from preferences
         * before checking it.
         */
        private var lastUpdate : Long = System.currentTimeMillis() //The last update from any source.
        internal var widgetUpdateJobs: MutableList<Job> = mutableListOf()
        /**
         * scheduleWidgetUpdate replaces this handler with one on the main looper, so removing
         * callbacks only reaches broadcasts posted by the current handler.
         */
        private var handler = Handler()
        public var networkStatus = NetworkStatus()

        /**
         * Cancels each job on its own so one failure does not stop the rest, then empties the list
         * so cancelled jobs are not kept.
         */
        fun cancelAllCoroutines() {
            try {
                for (job in widgetUpdateJobs) {
                    try {
                        job.cancel()
                    } catch (_: Exception) {
                    }
                }
                widgetUpdateJobs.clear()
            } catch (_: Exception) {
            }
        }

        /**
         * Cancels every pending way of running the next update: queued Handler broadcasts, the
         * "wallpaperUpdateWork" unique work and the AlarmManager alarm.
         */
        fun cancelAlarm(context: Context, appWidgetArray: IntArray) {
            try {
                // Geplante Broadcasts des Handlers entfernen
                handler.removeCallbacksAndMessages(null)
            } catch (_: Exception) {
            }
            try {
                val workManager = WorkManager.getInstance(context)
                workManager.cancelUniqueWork("wallpaperUpdateWork")
            } catch (_: Exception) {
            }
            try {
                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                val intent = Intent(context, AlarmReceiver::class.java)
                intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                intent.putExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetArray
                )
                // To match, this must be built like the scheduled one: same AlarmReceiver target,
                // same action and same request code appWidgetArray[0]. Extras and the NEW_TASK
                // flag play no part in PendingIntent matching.
                val alarmPendingIntent = PendingIntent.getBroadcast(
                    context, appWidgetArray[0], intent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
                alarmManager.cancel(alarmPendingIntent)
            } catch (_: Exception) {
            }
        }

        /**
         * Starts the periodic LocationUpdateWorker tagged "wallpaper". The KEEP policy means a
         * second call leaves a running schedule untouched, and any interval it passes is ignored.
         */
        private fun startLocationUpdates(context: Context, interval: Long) {
            try {
                // Intervals below 15 minutes are raised to that minimum by WorkManager.
                val request = PeriodicWorkRequestBuilder<LocationUpdateWorker>(interval, TimeUnit.MILLISECONDS).setInputData(workDataOf("type" to "wallpaper")).build()
                WorkManager.getInstance(context).enqueueUniquePeriodicWork("locationUpdateWorkWallpaper", ExistingPeriodicWorkPolicy.KEEP, request)
            } catch (_ : Exception){}
        }

        /**
         * Stops the periodic location work by its unique name, so no further "locationUpdate"
         * broadcasts are expected from it.
         */
        private fun cancelLocationUpdates(context: Context) {
            try {
                WorkManager.getInstance(context).cancelUniqueWork("locationUpdateWorkWallpaper")
            } catch (_ : Exception){}
        }

        /**
         * Schedule the next alarm for an update based on when it is needed.
         * @param context is the context
         * @param delay is when you want the alarm or job to occur again, in milliseconds
         * */
        fun scheduleWidgetUpdate(context: Context, delay : Long) {
            // Prüfen ob tatsächlich ein neuerer Auftrag erteilt wurde.
            if(nextRefresh > System.currentTimeMillis()){
                // Es gibt bereits einen kürzeren termin als den derzeitigen.
                try {
                    // This branch runs while an earlier long schedule is still pending, and it
                    // ignores delay. It re-enqueues a 305000 ms periodic job and sets an alarm
                    // 305000 ms ahead as a second trigger, and it does not change nextRefresh.
                    val inputData = workDataOf("type" to "wallpaper")
                    // CANCEL_AND_REENQUEUE below replaces any existing "wallpaperUpdateWork", so
                    // its first run is again 305000 ms away. Both this job and the long-delay one
                    // require a network connection.
                    val workRequest = PeriodicWorkRequestBuilder<WidgetUpdateWorker>(305000, TimeUnit.MILLISECONDS)
                        .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                        .setInputData(inputData)
                        .setInitialDelay(305000, TimeUnit.MILLISECONDS)
                        .build()
                    WorkManager.getInstance(context).enqueueUniquePeriodicWork("wallpaperUpdateWork", ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE, workRequest)
                } catch (_ : Exception){}
                try {
                    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                    val intent = Intent(context, AlarmReceiver::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                    intent.putExtra(
                        AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetArray
                    )
                    // FLAG_UPDATE_CURRENT, together with the same request code, means a later
                    // schedule replaces this alarm and does not add a second one.
                    val alarmPendingIntent = PendingIntent.getBroadcast(
                        context, appWidgetArray[0], intent,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    )
                    // setAndAllowWhileIdle lets the alarm fire in Doze, although the system may
                    // delay or rate-limit such alarms.
                    alarmManager.setAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + 305000,
                        alarmPendingIntent
                    )
                } catch (_ : Exception){}
            } else {
                // Standard - Neue Informationen werden bereitgestellt
                try {
                    // In this branch a fresh schedule replaces everything: running jobs and every
                    // pending trigger are cancelled first.
                    cancelAllCoroutines()
                } catch (_ : Exception){}
                try {
                    // Removing the old triggers prevents the WorkManager job, the alarm or the
                    // Handler from firing twice.
                    cancelAlarm(context, appWidgetArray)
                } catch (_ : Exception){}
                // From 15 minutes upward, WorkManager and AlarmManager are used; shorter delays
                // use a main-thread Handler, which only fires while the process is alive.
                if(delay >= 15 * 60 * 1000){
                    // Über 15 Minuten
                    nextRefresh = System.currentTimeMillis() + delay
                    // One second is added to the delay. Example: 30 minutes gives nextRefresh =
                    // now + 1800000 and a work period, initial delay and alarm offset of 1801000
                    // ms, so the trigger fires just after nextRefresh has passed.
                    val correctedInterval = delay + 1000
                    try {
                        // This restarts location updates here as well, although with the KEEP
                        // policy it has no effect if they are already running.
                        startLocationUpdates(context, 15 * 60 * 1000) // Update every 15 minutes
                    } catch (_ : Exception){}
                    try {
                        val inputData = workDataOf("type" to "wallpaper")
                        // The initial delay matches the period, so the first run also comes after
                        // correctedInterval and not at once.
                        val workRequest = PeriodicWorkRequestBuilder<WidgetUpdateWorker>(correctedInterval, TimeUnit.MILLISECONDS)
                            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                            .setInputData(inputData)
                            .setInitialDelay(correctedInterval, TimeUnit.MILLISECONDS)
                            .build()
                        WorkManager.getInstance(context).enqueueUniquePeriodicWork("wallpaperUpdateWork", ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE, workRequest)
                    } catch (_ : Exception){}
                    try {
                        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                        val intent = Intent(context, AlarmReceiver::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                        intent.putExtra(
                            AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetArray
                        )
                        // This alarm goes to AlarmReceiver, while the Handler path below
                        // broadcasts straight to this provider.
                        val alarmPendingIntent = PendingIntent.getBroadcast(
                            context, appWidgetArray[0], intent,
                            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                        )
                        // The alarm is set for the same moment as the WorkManager job's first run,
                        // so whichever fires first starts the update.
                        alarmManager.setAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + correctedInterval,
                            alarmPendingIntent
                        )
                    } catch (_ : Exception){}
                }
                else{
                    // Erstellen Sie einen Handler, um die Aktualisierung nach delay Millisekunden auszuführen
                    try {
                        // In the short branch the pending long WorkManager job is cancelled, so
                        // only the Handler broadcast remains. A delay of 0 still goes through the
                        // main-looper queue and is not run inline.
                        val workManager = WorkManager.getInstance(context)
                        workManager.cancelUniqueWork("wallpaperUpdateWork")
                        // Sending ACTION_APPWIDGET_UPDATE with the ids makes the base class call
                        // onUpdate. Because that action is excluded in onReceive, the broadcast
                        // does not schedule itself again.
                        val intent = Intent(context, AppWidgetWallpaper::class.java)
                        intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                        intent.putExtra(
                            AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetArray
                        )
                        val pendingIntent = PendingIntent.getBroadcast(
                            context, appWidgetArray[0], intent,
                            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                        )
                        // Ein Handler, um das Broadcast nach einer bestimmten Zeit zu senden
                        handler = Handler(Looper.getMainLooper())
                        // postDelayed counts in uptime, so time spent in deep sleep is not
                        // counted, and the post is lost if the process dies before it runs.
                        handler.postDelayed({
                            try {
                                // A cancelled PendingIntent throws CanceledException, which is
                                // caught so the main thread keeps running.
                                pendingIntent.send()
                            } catch (_: PendingIntent.CanceledException) {
                            }
                        }, delay)
                    } catch (_ : Exception){}
                }
            }
        }
    }
}
