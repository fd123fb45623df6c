package sdk.core.internal

import app.screen.ErrorLogger

/**
 * On an uncaught exception closes the current record the way a crash is handled (files and events
 * written, no upload queued), then hands the exception on to the handler set before.
 */
class CrashTrackingHandler {

    private val tag = CrashTrackingHandler::class.java.simpleName
    private var started = false

    fun start() {
        if (started) return
        started = true
        // Kept so the exception still reaches the handler set before, e.g. the platform's that
        // ends the process.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                val sessionHandler = ServiceLocator.sessionHandler()
                if (sessionHandler.isSessionOpen()) {
                    // true marks the crash; false means no upload is queued.
                    ServiceLocator.videoCapture().stopVideoCaptureAndCreateVideo(true, sessionHandler.sessionName, false)
                }
            } catch (e: Exception) {
                ErrorLogger.logException(-1, tag, e)
            }
            previous?.uncaughtException(thread, throwable)
        }
    }
}
