/*
 * Checks that a new device location reaches each provider's pages. Both widgets are placed and
 * loaded first. Then, for each provider, a last-known GPS location is set, that provider's
 * location work is run, and the test waits until the loaded page data carries the coordinates as
 * window.lat and window.lon.
 */
package com.veldalix.nippelwetter

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.webkit.WebView
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class LocationTest {
    private val context get() = Launcher.context

    @Before
    fun boot() = Launcher.boot()

    /**
     * Decodes the data the shadow recorded from the last loadData call as MIME Base64 text; with
     * no WebView it gives null.
     */
    private fun page(webView: WebView?) =
        webView?.let { String(Base64.getMimeDecoder().decode(shadowOf(it).lastLoadData.data)) }

    private fun moveTo(latitude: Double, longitude: Double) {
        val location = Location(LocationManager.GPS_PROVIDER)
        location.latitude = latitude
        location.longitude = longitude
        // Stamped with the current time, so it counts as the newest last-known location.
        location.time = System.currentTimeMillis()
        shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .setLastKnownLocation(LocationManager.GPS_PROVIDER, location)
    }

    @Test
    fun deviceLocationReachesTheNextPages() {
        Launcher.place(AppWidget::class.java, 41, 400, 300)
        assertTrue(Launcher.answerLoaded { AppWidget.cachedWebViews?.get(41) })
        Launcher.place(AppWidgetWallpaper::class.java, 42, 400, 300)
        assertTrue(Launcher.answerLoaded { AppWidgetWallpaper.cachedWebViewsWall?.get(42) })
        assertTrue(Launcher.answerLoaded { AppWidgetWallpaper.cachedWebViewsWidget?.get(42) })

        // The two providers share their preferences: each gets another location, so that neither hides the other.
        moveTo(52.5, 13.25)
        Launcher.runWork("locationUpdateWorkWallpaper")
        // The regex allows a newline and indentation between the two assignments. All four test
        // coordinates are exact binary fractions, so their text is the same whether they travel as
        // Float or Double.
        val wallpaperPlace = "window.lat = 52.5;\\n\\s*window.lon = 13.25;".toRegex()
        assertTrue(Launcher.idleUntil { page(AppWidgetWallpaper.cachedWebViewsWall?.get(42))?.contains(wallpaperPlace) == true })
        // By then the widget page of the same wallpaper widget carries the coordinates too, with
        // no further waiting.
        assertTrue(page(AppWidgetWallpaper.cachedWebViewsWidget?.get(42))!!.contains(wallpaperPlace))

        moveTo(-33.75, 151.5)
        Launcher.runWork("locationUpdateWorkWidget")
        val widgetPlace = "window.lat = -33.75;\\n\\s*window.lon = 151.5;".toRegex()
        assertTrue(Launcher.idleUntil { page(AppWidget.cachedWebViews?.get(41))?.contains(widgetPlace) == true })
    }
}
