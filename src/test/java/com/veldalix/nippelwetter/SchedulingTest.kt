/*
 * Tests the refresh scheduling that follows a 30 min scheduleWidgetUpdate. Each provider must
 * queue unique work that needs a connected network, plus one alarm. Both the alarm and the work
 * end in an update for the provider that owns the widget. goOnline makes the active network report
 * the internet and validated capabilities that NetworkStatus.isOnline checks.
 */
package com.veldalix.nippelwetter

import android.app.AlarmManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class SchedulingTest {
    private val context get() = Launcher.context
    private val connectivity get() = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @Before
    fun boot() = Launcher.boot()

    private fun goOnline() {
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // The capabilities are attached to the current active network, so any later look at
        // activeNetwork sees them.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    @Test
    fun longDelayQueuesNetworkWorkAndAlarmThatUpdateTheOwner() {
        Launcher.place(AppWidget::class.java, 31, 400, 300)
        Launcher.place(AppWidgetWallpaper::class.java, 32, 400, 300)
        // Read before scheduling, so every alarm must trigger at least 30 min after this time.
        val start = System.currentTimeMillis()
        AppWidget.scheduleWidgetUpdate(context, 30 * 60 * 1000L)
        AppWidgetWallpaper.scheduleWidgetUpdate(context, 30 * 60 * 1000L)

        for (name in listOf("widgetUpdateWork", "wallpaperUpdateWork")) {
            val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get().single()
            assertEquals(WorkInfo.State.ENQUEUED, work.state)
            assertEquals(NetworkType.CONNECTED, work.constraints.requiredNetworkType)
        }
        val alarms = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
        // One alarm per provider.
        assertEquals(2, alarms.size)
        for (alarm in alarms) {
            assertTrue(alarm.triggerAtTime >= start + 30 * 60 * 1000L)
            // Each PendingIntent is sent directly, standing for the alarm going off without moving
            // the clock 30 min forward.
            alarm.operation!!.send()
        }
        Launcher.idle()
        // Each provider's last update carries only its own widget's id.
        assertArrayEquals(intArrayOf(31), Launcher.lastIds(AppWidget::class.java))
        assertArrayEquals(intArrayOf(32), Launcher.lastIds(AppWidgetWallpaper::class.java))

        goOnline()
        val updates = Launcher.updatesTo(AppWidget::class.java).size
        Launcher.runWork("widgetUpdateWork")
        // runWork only marks the work as runnable; the resulting update broadcast is polled for
        // with idleUntil.
        assertTrue(Launcher.idleUntil { Launcher.updatesTo(AppWidget::class.java).size > updates })
        assertArrayEquals(intArrayOf(31), Launcher.lastIds(AppWidget::class.java))
    }

    @Test
    fun offlineWorkWaitsForNetworkThenUpdatesOnce() {
        Launcher.place(AppWidgetWallpaper::class.java, 33, 400, 300)
        AppWidgetWallpaper.scheduleWidgetUpdate(context, 30 * 60 * 1000L)
        // Copies the callbacks registered so far, so the one added by the offline work can be
        // picked out by set difference.
        val listeners = shadowOf(connectivity).networkCallbacks.toSet()
        val updates = Launcher.updatesTo(AppWidgetWallpaper::class.java).size
        Launcher.runWork("wallpaperUpdateWork")
        // Offline, the work registers a new network callback and sends no update.
        assertTrue(Launcher.idleUntil { shadowOf(connectivity).networkCallbacks.size > listeners.size })
        assertEquals(updates, Launcher.updatesTo(AppWidgetWallpaper::class.java).size)

        goOnline()
        // Only the new callbacks are told that the network is available, as the system would tell
        // them once it is.
        for (callback in shadowOf(connectivity).networkCallbacks - listeners) callback.onAvailable(connectivity.activeNetwork!!)
        Launcher.idle()
        // Exactly one update, for widget 33, and the callbacks are back to the earlier set, so the
        // listener has unregistered itself.
        assertEquals(updates + 1, Launcher.updatesTo(AppWidgetWallpaper::class.java).size)
        assertArrayEquals(intArrayOf(33), Launcher.lastIds(AppWidgetWallpaper::class.java))
        assertEquals(listeners, shadowOf(connectivity).networkCallbacks)
    }
}
