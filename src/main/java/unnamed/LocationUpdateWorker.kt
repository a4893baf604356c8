/*
 * Runs as WorkManager work. It picks the newest last-known location over all enabled location
 * providers and broadcasts it to one widget provider with the action 'locationUpdate'. A missing
 * permission or no location at all ends the work as success, so WorkManager does not retry it.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.location.LocationManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.veldalix.nippelwetter.AppWidget
import com.veldalix.nippelwetter.AppWidgetWallpaper

/**
 * Hands the device's last known location to the widget of the input "type" ("widget" or "wallpaper").
 */
class LocationUpdateWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {
    override fun doWork(): Result {
        val locationManager = applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val location = try {
            // Providers with no cached location are dropped first. maxByOrNull on time then picks
            // the most recent of the rest.
            locationManager.getProviders(true).mapNotNull { locationManager.getLastKnownLocation(it) }.maxByOrNull { it.time }
        } catch (e: SecurityException) {
            // No location permission yet; MainActivity asks for it.
            null
        } ?: return Result.success()

        // Any type other than exactly 'wallpaper', including a missing one, targets AppWidget.
        val provider = if (inputData.getString("type") == "wallpaper") AppWidgetWallpaper::class.java else AppWidget::class.java
        val intent = Intent(applicationContext, provider)
        intent.action = "locationUpdate"
        intent.putExtra("latitude", location.latitude.toFloat())
        intent.putExtra("longitude", location.longitude.toFloat())
        applicationContext.sendBroadcast(intent)
        return Result.success()
    }
}
