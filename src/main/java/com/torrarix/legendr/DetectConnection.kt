/*
 * Reports whether the device has an active network with internet, using network capabilities on
 * newer Android and the older NetworkInfo check otherwise.
 */
package com.torrarix.legendr

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

object DetectConnection {

    fun checkInternetConnection(context: Context): Boolean {
        val con_manager = context
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            val capabilities = con_manager?.getNetworkCapabilities(con_manager.activeNetwork)

            // Above M, meaning API 24 and later, the active network must declare the internet
            // capability; a missing service or network gives false.
            return capabilities != null &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } else {
            val activeNetwork = con_manager?.activeNetworkInfo

            return activeNetwork != null && activeNetwork.isConnected
        }
    }
}
