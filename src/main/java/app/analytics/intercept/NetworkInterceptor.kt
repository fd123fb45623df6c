package app.analytics.intercept

import app.analytics.model.NetworkEvent
import app.analytics.request.NetworkCall
import sdk.core.internal.ServiceLocator
import app.screen.Logger
import app.screen.SdkState

/**
 * Turns intercepted network calls into session events, but only while network recording is enabled.
 */
internal class NetworkInterceptor {

    /**
     * Resolved on first use, which happens only once recording is enabled, so the ServiceLocator
     * must be ready by then.
     */
    val sessionHandler by lazy { ServiceLocator.sessionHandler() }
    val tracker by lazy { ServiceLocator.trackingHandler() }

    fun interceptOk(startTime: Long, endTime: Long, call: NetworkCall) {
        val options = SdkState.getOptions()
        // A null options object counts as disabled, so calls made before options are set are only
        // logged, never recorded.
        if (options?.recordNetwork == true) {
            sendIntercept(startTime, endTime, "ok", call)
        } else {
            Logger.f(10, TAG, "Cannot intercept because recordNetwork != true")
        }
    }

    fun interceptError(startTime: Long, endTime: Long, call: NetworkCall) {
        val options = SdkState.getOptions()
        if (options?.recordNetwork == true) {
            sendIntercept(startTime, endTime, "error", call)
        } else {
            Logger.f(10, TAG, "Cannot intercept because recordNetwork != true")
        }
    }

    /**
     * Records unconditionally; callers check recordNetwork first.
     */
    private fun sendIntercept(startTime: Long, endTime: Long, result: String, call: NetworkCall) {
        val networkEvent = NetworkEvent(startTime, endTime, result, call)
        sessionHandler.trackNetworkEvent(networkEvent)
    }

    private companion object {
        private val TAG = NetworkInterceptor::class.java.simpleName
    }
}
