/*
 * Registers a default-network callback once; each time a network becomes available, it asks the
 * upload handler to retry failed uploads.
 */
package sdk.core.internal

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import app.screen.AppContext

/**
 * Tries the failed uploads again when a network becomes available.
 */
class ConnectionTrackingHandler {

    private var started = false

    fun start() {
        // Without the flag, a second start would register another callback and retry twice per
        // network.
        if (started) return
        started = true
        val connectivity = AppContext.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivity.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                ServiceLocator.uploadApiHandler().retryFailed()
            }
        })
    }
}
