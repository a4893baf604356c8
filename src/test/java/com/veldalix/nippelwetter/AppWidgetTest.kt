/*
 * Robolectric tests of the plain widget, with Launcher as host. Each test places widgets, drives
 * the main looper, and answers the page's loaded check before looking at what the widget shows.
 * Update counts come from the broadcasts that the shadow context recorded.
 */
package com.veldalix.nippelwetter

import android.appwidget.AppWidgetManager
import android.os.Looper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppWidgetTest {
    private val context get() = Launcher.context

    @Before
    fun boot() = Launcher.boot()

    @Test
    fun placedWidgetShowsPlaceholderThenRendersPageAndOpensApp() {
        // Placing sends ENABLED and then UPDATE. Before any page answers, the widget shows a
        // placeholder bitmap of the option size.
        Launcher.place(AppWidget::class.java, 11, 400, 300)
        val placeholder = Launcher.shown(11)!!
        assertEquals(400 to 300, placeholder.width to placeholder.height)
        // The tap on the placeholder is judged only by the ids of the last update broadcast, which
        // must be exactly [11].
        Launcher.view(11)!!.performClick()
        assertArrayEquals(intArrayOf(11), Launcher.lastIds(AppWidget::class.java))

        // Once the cached WebView's check is answered true, a new bitmap replaces the placeholder
        // and is also saved as widget_image.png.
        assertTrue(Launcher.answerLoaded { AppWidget.cachedWebViews?.get(11) })
        val rendered = Launcher.shown(11)!!
        assertNotSame(placeholder, rendered)
        assertEquals(400 to 300, rendered.width to rendered.height)
        assertTrue(File(context.filesDir, "widget_image.png").exists())
        Launcher.view(11)!!.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(context).nextStartedActivity.component!!.className)
    }

    @Test
    fun widgetsPlacedTogetherAllRender() {
        // Both ids arrive in one update broadcast, yet each must get its own cached page and its
        // own answer.
        Launcher.place(AppWidget::class.java, intArrayOf(15, 16), 400, 300)
        for (id in listOf(15, 16)) assertTrue(Launcher.answerLoaded { AppWidget.cachedWebViews?.get(id) })
    }

    @Test
    fun removingLastWidgetDeletesItsImageAndSendsNoMoreUpdates() {
        Launcher.place(AppWidget::class.java, 17, 400, 300)
        assertTrue(Launcher.answerLoaded { AppWidget.cachedWebViews?.get(17) })
        val updates = Launcher.updatesTo(AppWidget::class.java).size
        // Removal sends DELETED and then DISABLED. After it, the number of update broadcasts stays
        // the same and the saved image is gone.
        Launcher.removeLast(AppWidget::class.java, 17)
        assertEquals(updates, Launcher.updatesTo(AppWidget::class.java).size)
        assertFalse(File(context.filesDir, "widget_image.png").exists())
    }

    @Test
    fun updateWithinFourSecondsIsDeferredByFive() {
        Launcher.place(AppWidget::class.java, 12, 400, 300)
        val page = AppWidget.cachedWebViews!![12]
        val updates = Launcher.updatesTo(AppWidget::class.java).size
        // This update comes within 4 s of placement, so the cached page stays the same object
        // instead of being rebuilt.
        Launcher.send(AppWidget::class.java, AppWidgetManager.ACTION_APPWIDGET_UPDATE, intArrayOf(12))
        assertTrue(page === AppWidget.cachedWebViews!![12])
        // At 4.9 s only the update sent by this test is counted; the deferred one has not fired
        // yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900))
        assertEquals(updates + 1, Launcher.updatesTo(AppWidget::class.java).size)
        // By 5.1 s the deferred update for id 12 has gone out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertArrayEquals(intArrayOf(12), Launcher.lastIds(AppWidget::class.java))
        assertEquals(updates + 2, Launcher.updatesTo(AppWidget::class.java).size)
    }

    @Test
    fun failedUpdateRetriesAfterFiveMinutes() {
        // No size options: the placeholder can't be drawn and the update fails.
        Launcher.place(AppWidget::class.java, 13, 0, 0)
        val updates = Launcher.updatesTo(AppWidget::class.java).size
        // Nothing may be sent until 1 s before the 5 minutes are up. One more idled second later,
        // that is 5 min + 1 s, a retry for widget 13 has been sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5).minusSeconds(1))
        assertEquals(updates, Launcher.updatesTo(AppWidget::class.java).size)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertArrayEquals(intArrayOf(13), Launcher.lastIds(AppWidget::class.java))
    }

    @Test
    fun resizeRendersAtNewSize() {
        Launcher.place(AppWidget::class.java, 14, 400, 300)
        assertTrue(Launcher.answerLoaded { AppWidget.cachedWebViews?.get(14) })
        // resize changes the options and sends OPTIONS_CHANGED. A new page must ask and be
        // answered, and its bitmap takes the new 200 by 100 size.
        Launcher.resize(14, 200, 100)
        assertTrue(Launcher.answerLoaded { AppWidget.cachedWebViews?.get(14) })
        val rendered = Launcher.shown(14)
        assertNotNull(rendered)
        assertEquals(200 to 100, rendered!!.width to rendered.height)
    }
}
