/*
 * On start, checks whether fine location is granted and, if it is not, asks for fine and coarse
 * location together with request code 1. It shows no layout and handles no result.
 */
package com.veldalix.nippelwetter

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle

/**
 * The launcher activity and the widgets' tap target: asks for the location the widgets follow.
 */
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), 1
            )
        }
    }
}
