/*
 * Runs as a WorkManager task that checks connectivity on an IO coroutine, then switches to the
 * main thread to act on the result. Online, it broadcasts an update to every placed instance of
 * one of two widget providers; offline, it hands over to a listener that waits for the network.
 * The "type" input picks the provider: "wallpaper" selects AppWidgetWallpaper, and any other
 * value, including none, selects AppWidget. doWork returns success right after launching, without
 * waiting for the coroutine.
 */
package unnamed

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.veldalix.nippelwetter.AppWidget
import com.veldalix.nippelwetter.AppWidgetWallpaper
import com.veldalix.nippelwetter.NetworkAvailabilityListener
import com.veldalix.nippelwetter.NetworkStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WidgetUpdateWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {
    private val networkAvailabilityListener = NetworkAvailabilityListener(applicationContext)
    /**
     * Holds the last launched coroutine so a repeated doWork on this instance cancels it first.
     */
    private var widgetUpdateJob: Job? = null

    override fun doWork(): Result {
        try {
            widgetUpdateJob?.cancel()
        }catch (e: Exception){}
        // A fresh scope means this coroutine keeps running after doWork returns.
        widgetUpdateJob = CoroutineScope(Dispatchers.IO).launch {
            val networkStatus = NetworkStatus()
            val isOnline = networkStatus.isOnline(applicationContext)

            withContext(Dispatchers.Main) {
                if (isOnline){

                    val type = inputData.getString("type")
                    // Online now, so any pending wait for connectivity is stopped before the
                    // update is sent.
                    networkAvailabilityListener.stopListening()

                    var intent = Intent(applicationContext, AppWidget::class.java)
                    var ids = ComponentName(applicationContext, AppWidget::class.java)

                    if (type == "wallpaper") {
                        intent = Intent(applicationContext, AppWidgetWallpaper::class.java)
                        ids = ComponentName(applicationContext, AppWidgetWallpaper::class.java)
                    }

                    intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                    // All current ids of the chosen provider; with no widgets placed, the array is
                    // empty.
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(applicationContext).getAppWidgetIds(ids))
                    applicationContext.sendBroadcast(intent)
                }
                else {
                    // Offline: wait for connectivity before updating the widget
                    val type = inputData.getString("type")
                    // The type, possibly null, is handed to the listener unchanged.
                    networkAvailabilityListener.startListening(type)
                }
            }
        }
        return Result.success()
    }
}
