/*
 * Collects per-frame render timings from Android's FrameMetrics listeners, which exist from API
 * 24, into one set of process-wide counters and millisecond sums. startTracking recreates the
 * window maps and listens on the activity's window. trackWindows adds listeners to further windows
 * only while those maps exist, and stopTracking detaches every listener and nulls the maps. Each
 * listener feeds recordFrame, so frames from all tracked windows land in the same totals, which
 * snapshot turns into averages and collectAndReset reads and then zeroes.
 */
package app.rendering.metrics

import android.annotation.TargetApi
import android.app.Activity
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.FrameMetrics
import android.view.Window
import app.screen.UnityCheck
import sdk.core.SdkConfig
import java.util.WeakHashMap

object FrameMetricsCollector {

    /**
     * Counts every recorded frame, while jankyFrames counts those whose total duration is above 17
     * ms.
     */
    private var totalFrames = 0
    private var jankyFrames = 0

    /**
     * Running millisecond sums that snapshot divides by totalFrames to give per-frame averages.
     */
    private var totalDuration = 0.0F
    private var layoutMeasureSum = 0.0F
    private var drawSum = 0.0F
    private var gpuCommandSum = 0.0F
    private var animationSum = 0.0F

    /**
     * Windows are keyed weakly so a tracked window is not kept alive; both maps are null before
     * startTracking and after stopTracking.
     */
    private var windowStartTimes: WeakHashMap<Window, Long>? = null
    private var frameListeners: WeakHashMap<Window, Window.OnFrameMetricsAvailableListener>? = null

    @JvmStatic
    fun collectAndReset(): FrameStats {
        // The snapshot must be taken before reset, or every value would be computed from zeroed
        // counters.
        val stats = snapshot()
        reset()
        return stats
    }

    @TargetApi(Build.VERSION_CODES.N)
    private fun readMetricMs(metrics: FrameMetrics, metric: Int): Float {
        // getMetric reports nanoseconds, and scaling by 1e-6 gives milliseconds; for example,
        // 16,700,000 ns becomes 16.7 ms.
        return (metrics.getMetric(metric).toDouble() * 1.0E-6).toFloat()
    }

    fun reset() {
        totalFrames = 0
        jankyFrames = 0

        totalDuration = 0.0F
        gpuCommandSum = 0.0F
        animationSum = 0.0F
        layoutMeasureSum = 0.0F
        drawSum = 0.0F
    }

    fun snapshot(): FrameStats {
        // With 50 frames of which 5 are janky, jankyPercent is 10.0. With no frames, every ratio
        // is 0/0 in floating point, which gives NaN instead of an exception.
        return FrameStats(
            totalFrames,
            jankyFrames,
            100.0f * (jankyFrames.toFloat() / totalFrames.toFloat()),
            totalDuration / totalFrames,
            layoutMeasureSum / totalFrames,
            drawSum / totalFrames,
            gpuCommandSum / totalFrames,
            animationSum / totalFrames
        )
    }

    @TargetApi(Build.VERSION_CODES.N)
    private fun recordFrame(metrics: FrameMetrics) {
        totalFrames++

        val buildDurationInMs = readMetricMs(metrics, FrameMetrics.TOTAL_DURATION)
        // A frame taking 18.2 ms counts as janky, but one at exactly 17.0 ms does not.
        if (buildDurationInMs > 17.0F) jankyFrames++

        totalDuration += buildDurationInMs
        layoutMeasureSum += readMetricMs(metrics, FrameMetrics.LAYOUT_MEASURE_DURATION)
        drawSum += readMetricMs(metrics, FrameMetrics.DRAW_DURATION)
        gpuCommandSum += readMetricMs(metrics, FrameMetrics.COMMAND_ISSUE_DURATION)
        animationSum += readMetricMs(metrics, FrameMetrics.ANIMATION_DURATION)
    }

    fun startTracking(activity: Activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return
        if (!UnityCheck.isUnity(SdkConfig.Dimens.allValues())) return

        // Listeners of windows tracked earlier are removed before both maps are replaced.
        frameListeners?.keys?.toList()?.forEach { removeFrameListener(it) }
        frameListeners = WeakHashMap()
        windowStartTimes = WeakHashMap()
        val listener = createFrameListener()
        // The start time is stored before the listener is added, so it stays recorded even if
        // adding fails.
        recordWindowStart(activity.window)
        try {
            // Handler() binds to the calling thread's looper and throws if that thread has none;
            // the catch absorbs this and leaves the window out of frameListeners.
            activity.window.addOnFrameMetricsAvailableListener(
                listener, Handler()
            )
            frameListeners?.put(activity.window, listener)
        } catch (ex: Exception) {
        }
    }

    fun stopTracking(activity: Activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return

        if (!UnityCheck.isUnity(SdkConfig.Dimens.allValues())) {
            return
        }
        val listener = frameListeners?.remove(activity.window)
        if (listener != null) {
            try {
                activity.window.removeOnFrameMetricsAvailableListener(listener)
            } catch (ex: Exception) {
            }
        }

        // The listeners of the other tracked windows are removed too; with the maps cleared,
        // trackWindows adds none until tracking starts again.
        frameListeners?.keys?.toList()?.forEach { removeFrameListener(it) }
        // Once the maps are null, recordWindowStart does nothing and getWindowStartTime returns
        // null for every window.
        frameListeners = null
        windowStartTimes = null
    }

    @TargetApi(Build.VERSION_CODES.N)
    private fun createFrameListener(): Window.OnFrameMetricsAvailableListener {
        // The window and drop count are ignored, so all windows feed the same sums and dropped
        // frames are never counted.
        return Window.OnFrameMetricsAvailableListener { window, frameMetrics, dropCountSinceLastInvocation ->
            recordFrame(frameMetrics)
        }
    }

    /**
     * Skips windows that already have a listener; while the maps are null (tracking stopped)
     * nothing is added, since a listener could not be stored and removed.
     */
    fun trackWindows(windowsTyped: List<Any>) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return
        if (frameListeners == null) return

        val windows = windowsTyped
            .filterIsInstance<Window>()

        val filtered = windows.filter {
            frameListeners?.get(it) == null
        }

        filtered.forEach {
            addFrameListener(it)
        }
    }

    private fun recordWindowStart(window: Window) {
        windowStartTimes?.put(window, System.currentTimeMillis())
    }

    fun getWindowStartTime(window: Window?): Long? {
        window ?: return null
        return windowStartTimes?.get(window)
    }

    fun removeFrameListener(window: Window) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return

        val listener = frameListeners?.remove(window)
        if (listener != null) {
            try {
                window.removeOnFrameMetricsAvailableListener(listener)
            } catch (ex: Exception) {
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    private fun addFrameListener(window: Window) {
        val listener = createFrameListener()
        recordWindowStart(window)
        try {
            // Unlike startTracking, this uses the main looper, so callbacks arrive on the main
            // thread whichever thread calls trackWindows.
            window.addOnFrameMetricsAvailableListener(
                listener,
                Handler(Looper.getMainLooper())
            )
            frameListeners?.put(window, listener)
        } catch (ex: Exception) {
        }
    }

}
