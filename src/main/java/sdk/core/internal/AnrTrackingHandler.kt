package sdk.core.internal

import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A watchdog thread posts a tick to the main thread; a tick still not run after [ANR_LIMIT_MS]
 * records an AnrEvent with the main thread's stack trace, once per blocked period.
 */
class AnrTrackingHandler {

    companion object {
        const val ANR_LIMIT_MS = 5_000L
    }

    private var started = false

    fun start() {
        if (started) return
        started = true
        val mainHandler = Handler(Looper.getMainLooper())
        val watchdog = Thread({
            var reported = false
            while (true) {
                // A fresh flag each round, so a late tick from an earlier round cannot count for
                // this one.
                val ticked = AtomicBoolean(false)
                mainHandler.post { ticked.set(true) }
                Thread.sleep(ANR_LIMIT_MS)
                if (!ticked.get()) {
                    // Reported once per blocked period; a tick that runs again clears it.
                    if (!reported) {
                        reported = true
                        // Taken after 5 s of blocking, so it shows where the main thread is stuck
                        // then.
                        val trace = Looper.getMainLooper().thread.stackTrace.joinToString("\n") { "at $it" }
                        ServiceLocator.trackingHandler().trackAnr(trace)
                    }
                } else {
                    reported = false
                }
            }
        }, "anr-watchdog")
        // Daemon, so the endless loop does not keep the process alive.
        watchdog.isDaemon = true
        watchdog.start()
    }
}
