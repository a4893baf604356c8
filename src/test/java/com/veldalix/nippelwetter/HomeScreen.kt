/*
 * Unlike the other tests, it does not call Launcher.boot. It starts the app's startup
 * initializers, keeps provider broadcasts explicit, places one widget of each kind and answers
 * their three pages. It then prints whether each page was asked and writes the two widget images
 * and the system wallpaper as PNG files under target, relative to the working directory.
 */
package com.veldalix.nippelwetter

import android.app.WallpaperManager
import android.graphics.Bitmap
import androidx.startup.InitializationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: Robolectric hosts the app, a launcher places both widgets, and what they then show is written to
 * target/. Run with `mvn -q test -Dtest=HomeScreen`; the plain test command leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeScreen {
    @Test
    fun start() {
        // Runs the androidx.startup initializers that the manifest declares, as a real process
        // start would.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        Launcher.deliverExplicitOnly()
        Launcher.place(AppWidget::class.java, 1, 400, 300)
        Launcher.place(AppWidgetWallpaper::class.java, 2, 400, 300)

        // A page that was never asked gives false here, and the test still goes on to write
        // whatever is shown.
        val widgetLoaded = Launcher.answerLoaded { AppWidget.cachedWebViews?.get(1) }
        val wallLoaded = Launcher.answerLoaded { AppWidgetWallpaper.cachedWebViewsWall?.get(2) }
        val wallWidgetLoaded = Launcher.answerLoaded { AppWidgetWallpaper.cachedWebViewsWidget?.get(2) }
        println("pages answered: widget $widgetLoaded, wallpaper $wallLoaded, wallpaper widget $wallWidgetLoaded")

        write("widget.png", Launcher.shown(1))
        write("wallpaper-widget.png", Launcher.shown(2))
        write("wallpaper.png", shadowOf(WallpaperManager.getInstance(Launcher.context)).getBitmap(WallpaperManager.FLAG_SYSTEM))
    }

    private fun write(name: String, shown: Bitmap?) {
        // Prints and returns, so nothing is written for a widget that shows no image.
        val bitmap = shown ?: return println("$name: nothing shown")
        val file = File("target", name)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${file.absolutePath} (${bitmap.width}x${bitmap.height})")
    }
}
