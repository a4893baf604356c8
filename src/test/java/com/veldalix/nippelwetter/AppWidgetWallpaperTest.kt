package com.veldalix.nippelwetter

import android.app.WallpaperManager
import android.graphics.Color
import org.junit.Assert.assertEquals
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
    private fun wallpaper() = shadowOf(WallpaperManager.getInstance(context)).getBitmap(WallpaperManager.FLAG_SYSTEM)!!

    @Before
    fun boot() = Launcher.boot()

    @Test
    fun placedWidgetSetsLoadingWallpaperThenBothPages() {
        Launcher.place(AppWidgetWallpaper::class.java, 21, 400, 300)
        val loading = wallpaper()
        val screen = context.resources.displayMetrics
        assertEquals(screen.widthPixels to screen.heightPixels, loading.width to loading.height)
        assertEquals(Color.WHITE, loading.getPixel(0, 0))
        assertEquals(Color.rgb(70, 110, 170), loading.getPixel(loading.width / 2, loading.height / 2))
        assertNull(Launcher.shown(21))

        assertTrue(Launcher.answerLoaded { AppWidgetWallpaper.cachedWebViewsWall?.get(21) })
        assertNull(Launcher.shown(21))
        assertTrue(Launcher.answerLoaded { AppWidgetWallpaper.cachedWebViewsWidget?.get(21) })
        val wall = wallpaper()
        assertNotSame(loading, wall)
        assertEquals(screen.widthPixels to screen.heightPixels, wall.width to wall.height)
        val widget = Launcher.shown(21)!!
        assertEquals(400 to 300, widget.width to widget.height)
        assertTrue(File(context.filesDir, "image_wall.png").exists() && File(context.filesDir, "image_widget.png").exists())
        Launcher.view(21)!!.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(context).nextStartedActivity.component!!.className)
    }
}
