/*
 * Checks the application time bookkeeping kept by the screen lifecycle and TimeTracker across
 * pause and resume. It also checks the frame statistics collected from window frame-metrics
 * callbacks.
 */
package app.analytics

import app.capture.session.TimeTracker
import app.rendering.metrics.FrameMetricsCollector
import app.screen.SdkState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.FrameMetricsBuilder
import testing.GameRun

@RunWith(RobolectricTestRunner::class)
class SessionTimeTest {

    private val game = GameRun()

    @After
    fun tearDown() = game.stop()

    @Test
    fun theScreenLifecycleTimesTheSessionAndItsBackgroundTime() {
        // Cleared first, so the start timestamp comes from this setup.
        SdkState.clearAll()
        game.core.setupWithOptions("key1", false, null, "native", null)
        val start = SdkState.getApplicationStartTimestamp()!!

        // Pause stores pausedAt; resume clears it and adds the paused span, here at least 200 ms,
        // to the background duration.
        game.controller.pause()
        assertTrue(SdkState.getPausedAt()!! >= start)
        Thread.sleep(200)
        game.controller.resume()
        assertNull(SdkState.getPausedAt())
        val background = SdkState.getApplicationDurationInBackground()!!
        assertTrue(background >= 200)

        // A pause that began 1 s ago and is still open counts as background in the snapshot: total
        // minus foreground covers the stored background plus 1 000 ms.
        SdkState.setPausedAt(System.currentTimeMillis() - 1_000)
        val time = TimeTracker().snapshot()!!
        assertTrue(time.durationTotal - time.durationInForeground >= background + 1_000)
        // Stopping clears both the pause mark and the last settle timestamp.
        TimeTracker().stop()
        assertNull(SdkState.getPausedAt())
        assertNull(SdkState.getLastSettleTimestamp())
        game.core.stopRecording()
    }

    @Test
    fun frameMetricsWithoutFramesAreZeroCountsAndNaNAverages() {
        // With no frames, averages divide zero by zero and come out as NaN, while counts stay 0.
        val stats = FrameMetricsCollector.collectAndReset()
        assertEquals(0, stats.frameCount)
        assertTrue(stats.jankyPercent.isNaN() && stats.avgRenderDuration.isNaN())
        assertTrue(stats.toString().startsWith("frames rendered: 0\njanky frames: 0 ("))
    }

    @Test
    fun eachTrackedWindowCountsAFrameOnceAndStoppedTrackingCountsNone() {
        val window = shadowOf(game.activity.window)
        FrameMetricsCollector.startTracking(game.activity)
        // Starting twice on the same activity must not register a second listener; one report
        // counts one frame.
        FrameMetricsCollector.startTracking(game.activity)
        window.reportOnFrameMetricsAvailable(FrameMetricsBuilder().build())
        assertEquals(1, FrameMetricsCollector.collectAndReset().frameCount)

        FrameMetricsCollector.stopTracking(game.activity)
        // After stopTracking, a report on the same window counts no frame even after
        // `trackWindows` is called with it.
        FrameMetricsCollector.trackWindows(listOf(game.activity.window))
        window.reportOnFrameMetricsAvailable(FrameMetricsBuilder().build())
        assertEquals(0, FrameMetricsCollector.collectAndReset().frameCount)
    }
}
