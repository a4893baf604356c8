/*
 * Checks that the package's launch intent resolves to MainActivity. It also checks that a new
 * activity asks for fine and coarse location on creation only while fine location is not granted,
 * so a second activity built after the grant records no request.
 */
package com.veldalix.nippelwetter

import android.Manifest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val location = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    @Test
    fun launcherOpensAppThatAsksForLocationUntilGranted() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)

        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        assertArrayEquals(location, shadowOf(activity).lastRequestedPermission.requestedPermissions)

        // Granting both on the application shadow is what checkSelfPermission in the next new
        // activity sees.
        shadowOf(context).grantPermissions(*location)
        val again = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        assertNull(shadowOf(again).lastRequestedPermission)
    }
}
