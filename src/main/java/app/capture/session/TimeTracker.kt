package app.capture.session

import app.screen.SdkState

/**
 * Elapsed time is read from and written to SdkState, so every instance shares the same
 * shared timing state.
 */
class TimeTracker {
    data class TimeInfo(val durationTotal: Long, val durationInForeground: Long)

    /** Return a snapshot of the elapsed time from SdkState's application start timestamp */
    fun snapshot(): TimeInfo? {
        // Get the duration from SdkState
        var accumulatedDuration = SdkState.getApplicationDurationInBackground() ?: 0L
        SdkState.getPausedAt()?.let {
            // An open pause counts up to now, so paused time not yet folded in by pause() still
            // leaves the foreground figure.
            accumulatedDuration += System.currentTimeMillis() - it
        }

        val stopTime = System.currentTimeMillis()

        /**
         * Null until markStart() has set a start time.
         */
        return SdkState.getApplicationStartTimestamp()?.let {
            val durationTotal = stopTime - it
            // Example: started 10000 ms ago with 3000 ms paused gives total 10000 and foreground
            // 7000.
            val durationInForeground = (durationTotal - accumulatedDuration)
            TimeInfo(durationTotal, durationInForeground)
        }
    }

    /** Set session start time to current time */
    fun markStart() {
        SdkState.setApplicationStartTimestamp(System.currentTimeMillis())
    }

    /** Set session stop time to current time */
    fun stop() {
        SdkState.setLastSettleTimestamp(System.currentTimeMillis())
        SdkState.clearPause()
        SdkState.clearSettleTimestamp()
    }

    /** Add the time spent since the pause to the accumulated duration and clear the pause */
    fun pause() {
        // Does nothing unless a pause start is recorded; the pause is cleared after folding it in,
        // so a repeat call adds nothing.
        SdkState.getPausedAt()?.let {
            val pausedDuration = System.currentTimeMillis() - it
            SdkState.setApplicationDurationInBackground((SdkState.getApplicationDurationInBackground() ?: 0L) + pausedDuration)
            SdkState.clearPause()
        }
    }
}
