/*
 * Builds three readable status strings from the active network's capabilities, which are read once
 * per call from ConnectivityManager. Each label comes from its own ordered check, so Wi-Fi wins
 * over cellular when both transports are reported.
 */
package com.sysalix.app.ui.components

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object WifiStatusReader {

    /**
     * If the service, the active network or its capabilities are missing, every flag is false and
     * the fallback labels are returned rather than an error.
     */
    fun read(context: Context): WifiStatusInfo {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val network = cm?.activeNetwork
        val caps: NetworkCapabilities? = network?.let { cm.getNetworkCapabilities(it) }

        val wifi = caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        val cellular = caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
        val hasInternetCap = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        val validated = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true

        val networkLabel = when {
            wifi -> "Connected via Wi-Fi"
            cellular -> "Connected via mobile data"
            // Reached for an active network that has neither transport, or whose capabilities came
            // back null.
            network != null -> "Connected"
            else -> "Not connected"
        }

        val connectionLabel = when {
            wifi -> "Wi-Fi link active"
            cellular -> "Cellular link active"
            else -> "No active data link"
        }

        // Validation outranks the plain internet capability, so a network that has the capability
        // but is not yet validated gets the middle label.
        val reachabilityLabel = when {
            validated -> "Internet appears available"
            hasInternetCap -> "Link up — server reachability checked during use"
            else -> "Cannot confirm internet / SysaLix server reachability"
        }

        return WifiStatusInfo(
            networkLabel = networkLabel,
            connectionLabel = connectionLabel,
            reachabilityLabel = reachabilityLabel
        )
    }
}
