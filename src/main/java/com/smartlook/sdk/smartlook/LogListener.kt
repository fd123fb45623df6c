package com.smartlook.sdk.smartlook

/**
 * Receives the SDK's log lines for the aspects enabled with the log options.
 */
interface LogListener {
    /**
     * Called on the thread that logged, right after the line went to Logcat.
     */
    fun log(aspect: Int, tag: String, message: String)
}
