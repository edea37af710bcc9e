/*
 * Reports when validated internet appears after none was present, and when a network drops and the
 * active network is no longer validated. start seeds the validated flag from the active network
 * and then registers the callback; stop unregisters it. The hadValidatedInternet flag makes the
 * restored callback fire once per transition rather than on every capability update.
 */
package com.sysalix.app.media.livekit

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Fires when validated internet becomes available (e.g. WiFi restored) and when it is lost.
 */
class NetworkConnectivityMonitor(
    context: Context,
    private val onNetworkRestored: () -> Unit,
    private val onNetworkLost: () -> Unit = {},
) {
    private val appContext = context.applicationContext
    private val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // Ensures the callback is registered at most once. It is reset to false if registration
    // throws, so start can be tried again.
    private val registered = AtomicBoolean(false)
    private var hadValidatedInternet = false

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // Restoration is reported from onCapabilitiesChanged once the network is validated
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            val hasInternet = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            val validated = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            // A network that is connected but not yet validated is ignored, so it does not count
            // as restored.
            if (hasInternet && validated) {
                val wasValidated = hadValidatedInternet
                hadValidatedInternet = true
                if (!wasValidated) {
                    onNetworkRestored()
                }
            }
        }

        override fun onLost(network: Network) {
            // The lost network may not be the one in use, for example cellular dropping while
            // validated WiFi stays active. In that case nothing is reported and the flag stays
            // set.
            val activeValidated = cm.activeNetwork
                ?.let { cm.getNetworkCapabilities(it) }
                ?.let {
                    it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                        it.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                } == true
            if (!activeValidated) {
                hadValidatedInternet = false
                onNetworkLost()
            }
        }
    }

    fun start() {
        if (!registered.compareAndSet(false, true)) return
        // Seeding from the current network keeps an already validated connection from firing
        // onNetworkRestored right after registration.
        hadValidatedInternet = cm.activeNetwork
            ?.let { cm.getNetworkCapabilities(it) }
            ?.let {
                it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    it.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            } == true
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        try {
            cm.registerNetworkCallback(request, callback)
        } catch (_: Throwable) {
            registered.set(false)
        }
    }

    fun stop() {
        // Unregisters only when start actually registered the callback.
        if (!registered.compareAndSet(true, false)) return
        try {
            cm.unregisterNetworkCallback(callback)
        } catch (_: Throwable) {
            // failures while unregistering are ignored
        }
    }
}
