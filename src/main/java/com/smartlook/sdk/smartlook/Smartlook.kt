package com.smartlook.sdk.smartlook

import sdk.core.internal.ServiceLocator

/**
 * The facade the core API starts and stops recording through.
 */
object Smartlook {

    /**
     * Both go to the one SessionHandler, which ignores a repeated start or stop.
     */
    @JvmStatic
    fun startRecording() = ServiceLocator.sessionHandler().startRecording()

    @JvmStatic
    fun stopRecording() = ServiceLocator.sessionHandler().stopRecording()
}
