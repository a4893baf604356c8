/*
 * Robolectric tests of the wallpaper widget, with native graphics so that pixels can be read. Each
 * placed widget drives two pages, the screen-sized wall page and the widget page, and each is
 * answered separately. The system wallpaper is read back from the WallpaperManager shadow, and the
 * widget image from Launcher.shown.
 */
package com.veldalix.nippelwetter

import android.app.WallpaperManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppWidgetWallpaperTest {
    private val context get() = Launcher.context
    /**
     * Throws NullPointerException if no system wallpaper has been set yet.
     */
    private fun wallpaper() = shadowOf(WallpaperManager.getInstance(context)).getBitmap(WallpaperManager.FLAG_SYSTEM)!!

    @Before
    fun boot() = Launcher.boot()

    @Test
    fun placedWidgetSetsLoadingWallpaperThenBothPages() {
        Launcher.place(AppWidgetWallpaper::class.java, 21, 400, 300)
        val loading = wallpaper()
        val screen = context.resources.displayMetrics
        // Right after placement the wallpaper is a loading image at full screen size, white at the
        // corner and one fixed colour at the centre, while the widget itself shows nothing.
        assertEquals(screen.widthPixels to screen.heightPixels, loading.width to loading.height)
        assertEquals(Color.WHITE, loading.getPixel(0, 0))
        assertEquals(Color.rgb(70, 110, 170), loading.getPixel(loading.width / 2, loading.height / 2))
        assertNull(Launcher.shown(21))

        assertTrue(Launcher.answerLoaded { AppWidgetWallpaper.cachedWebViewsWall?.get(21) })
        // Answering the wall page alone is not enough; the widget stays empty until its own page
        // has answered too.
        assertNull(Launcher.shown(21))
        assertTrue(Launcher.answerLoaded { AppWidgetWallpaper.cachedWebViewsWidget?.get(21) })
        val wall = wallpaper()
        assertNotSame(loading, wall)
        assertEquals(screen.widthPixels to screen.heightPixels, wall.width to wall.height)
        val widget = Launcher.shown(21)!!
        assertEquals(400 to 300, widget.width to widget.height)
        // Both images are saved to files, and a tap on the widget opens MainActivity.
        assertTrue(File(context.filesDir, "image_wall.png").exists() && File(context.filesDir, "image_widget.png").exists())
        Launcher.view(21)!!.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(context).nextStartedActivity.component!!.className)
    }

    @Test
    fun widgetsPlacedTogetherAllRender() {
        // Two ids arrive in one update, and each still gets both pages and its own 400 by 300
        // image.
        Launcher.place(AppWidgetWallpaper::class.java, intArrayOf(23, 24), 400, 300)
        for (id in listOf(23, 24)) {
            assertTrue(Launcher.answerLoaded { AppWidgetWallpaper.cachedWebViewsWall?.get(id) })
            assertTrue(Launcher.answerLoaded { AppWidgetWallpaper.cachedWebViewsWidget?.get(id) })
            assertEquals(400 to 300, Launcher.shown(id)!!.width to Launcher.shown(id)!!.height)
        }
    }

    @Test
    fun removingLastWidgetPutsBackTheOldWallpaper() {
        // This red 50 by 80 wallpaper, set before placement, is what removal must bring back.
        val old = Bitmap.createBitmap(50, 80, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        WallpaperManager.getInstance(context).setBitmap(old)
        Launcher.place(AppWidgetWallpaper::class.java, 22, 400, 300)
        assertTrue(Launcher.answerLoaded { AppWidgetWallpaper.cachedWebViewsWall?.get(22) })
        assertTrue(Launcher.answerLoaded { AppWidgetWallpaper.cachedWebViewsWidget?.get(22) })
        assertNotEquals(Color.RED, wallpaper().getPixel(0, 0))

        val updates = Launcher.updatesTo(AppWidgetWallpaper::class.java).size
        // After DELETED and DISABLED: no further update is sent, the old wallpaper is back, both
        // image files are gone, and the shared preferences read existing as false and counter as
        // 0.
        Launcher.removeLast(AppWidgetWallpaper::class.java, 22)
        assertEquals(updates, Launcher.updatesTo(AppWidgetWallpaper::class.java).size)
        assertEquals(50 to 80, wallpaper().width to wallpaper().height)
        assertEquals(Color.RED, wallpaper().getPixel(0, 0))
        assertFalse(File(context.filesDir, "image_wall.png").exists() || File(context.filesDir, "image_widget.png").exists())
        val prefs = context.getSharedPreferences("widget_prefs", Context.MODE_PRIVATE)
        assertEquals(false to 0, prefs.getBoolean("existing", true) to prefs.getInt("counter", -1))
    }
}
