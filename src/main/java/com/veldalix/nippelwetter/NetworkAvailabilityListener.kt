/*
 * Registers a one-shot connectivity callback. startListening asks ConnectivityManager for networks
 * that have both the internet and the validated capability. The first onAvailable broadcasts
 * ACTION_APPWIDGET_UPDATE with every id of the chosen provider and then unregisters itself. The
 * callback is kept in networkCallback so that stopListening can find it.
 */
package com.veldalix.nippelwetter

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

/**
 * Waits for a network that reaches the internet, then updates every widget of the given type once.
 */
class NetworkAvailabilityListener(private val context: Context) {
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Null while nothing is registered. stopListening clears it, so a second call does nothing.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    fun startListening(type: String?) {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Only the exact type "wallpaper" selects AppWidgetWallpaper, as in WidgetUpdateWorker.
                val provider = if (type == "wallpaper") AppWidgetWallpaper::class.java else AppWidget::class.java
                val intent = Intent(context, provider)
                intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                // The ids are read when the network appears, so widgets placed after
                // startListening are included. With no widgets placed, the array is empty.
                intent.putExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_IDS,
                    AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, provider))
                )
                context.sendBroadcast(intent)
                // Unregistering here keeps it to one update per startListening, even when further
                // networks become available.
                stopListening()
            }
        }
        networkCallback = callback
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            .build()
        connectivityManager.registerNetworkCallback(request, callback)
    }

    fun stopListening() {
        networkCallback?.let { connectivityManager.unregisterNetworkCallback(it) }
        networkCallback = null
    }
}
