/*
 * Registered once on the Application, it keeps the resumed activity in a weak reference and sets
 * the active flag that startCapture checks. A resume caches the display size, starts frame metrics
 * and the time tracker, and records the screen in the session's AppState. It also hooks touches
 * and focus changes, listens for rotation and starts capture if the session is active. A pause of
 * that same activity undoes this: the screen is marked background, capture is cancelled, metrics
 * are logged and stopped, and rotation listening ends. SessionHandler calls startCapture when a
 * session becomes active after the resume.
 */
package sdk.core.internal

import android.app.Activity
import android.app.Application
import android.graphics.Point
import android.os.Bundle
import android.view.MotionEvent
import android.view.Window
import app.capture.overlay2.TouchOverlay
import app.capture.overlay2.ViewOffsets
import app.capture.session.OrientationListener
import app.capture.session.TimeTracker
import app.rendering.metrics.FrameMetricsCollector
import app.screen.AppContext
import app.screen.Logger
import app.screen.ScreenInfo
import app.screen.SdkState
import app.session.data.TimedPoint
import com.milelia.sdk.recorder.analytics.AppState
import java.lang.ref.WeakReference
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Follows the app's activities: which one is in the foreground, the display size, the screen
 * names and capture of VideoCapture, frame metrics, session time, rotation, and the clicks and
 * focus changes of the foreground activity.
 */
class ScreenLifecycleHandler : Application.ActivityLifecycleCallbacks {

    private val tag = ScreenLifecycleHandler::class.java.simpleName
    private val sessionHandler by lazy { ServiceLocator.sessionHandler() }
    private val videoCapture by lazy { ServiceLocator.videoCapture() }
    private val active = AtomicBoolean(false)
    private val timeTracker = TimeTracker()
    private var registered = false
    private var activityRef: WeakReference<Activity?>? = null
    private var orientationListener: OrientationListener? = null

    fun activeFlag(): AtomicBoolean = active

    /** The real size of the foreground activity's display, else the system's display size. */
    fun displaySize(): Point? {
        // The fallback size is filled in first, and getRealSize overwrites it only when a held
        // activity has a window manager, so a point is returned in every case.
        val point = Point(ScreenInfo.fallbackWidth.toInt(), ScreenInfo.fallbackHeight.toInt())
        activityRef?.get()?.windowManager?.defaultDisplay?.getRealSize(point)
        return point
    }

    fun start() {
        if (registered) return
        (AppContext.getApplicationContext() as Application).registerActivityLifecycleCallbacks(this)
        registered = true
    }

    /** Starts with [activity] taken as the resumed one. */
    fun startWithActivity(activity: Activity) {
        start()
        onActivityResumed(activity)
    }

    /** Captures the foreground activity under its name when the session records. */
    fun startCapture() {
        // After a pause the weak reference can still hold the activity, so the active flag is what
        // stops capture of a backgrounded screen.
        val activity = activityRef?.get() ?: return
        if (!active.get()) return
        videoCapture.setNextScreenName(activity.javaClass.simpleName)
        videoCapture.startNewRecordingAsync(false)
    }

    override fun onActivityResumed(activity: Activity) {
        active.set(true)
        activityRef = WeakReference(activity)
        ScreenInfo.cacheRealSize(activity)
        if (SdkState.getApplicationStartTimestamp() == null) timeTracker.markStart() else timeTracker.pause()
        FrameMetricsCollector.startTracking(activity)
        sessionHandler.currentAppState?.setScreen(AppState.Screen(activity.javaClass.simpleName, false))
        trackInteractions(activity)
        // A fresh listener is made on each resume, since the pause disabled and dropped the last
        // one. Orientation 1 maps to 90 degrees, 3 to 270, and any other value to 0.
        orientationListener = object : OrientationListener(activity) {
            override fun onRotationChanged(fromOrientation: Int, toOrientation: Int) {
                sessionHandler.setRotation(if (toOrientation == 1) 90 else if (toOrientation == 3) 270 else 0)
            }
        }.also { it.enable() }
        // A session still waiting for its first sid is not active yet; SessionHandler.saveRecord
        // calls startCapture once it is.
        if (sessionHandler.isSessionActive()) startCapture()
    }

    override fun onActivityPaused(activity: Activity) {
        // Pauses of any activity other than the last resumed one are ignored, so they cannot clear
        // its active flag.
        if (activityRef?.get() !== activity) return
        active.set(false)
        SdkState.setPausedAt(System.currentTimeMillis())
        sessionHandler.currentAppState?.setScreen(AppState.Screen(activity.javaClass.simpleName, true))
        videoCapture.cancelVideoCapture()
        Logger.log(-1, tag, "Frame metrics of ${activity.javaClass.simpleName}:\n${FrameMetricsCollector.collectAndReset()}")
        FrameMetricsCollector.stopTracking(activity)
        orientationListener?.disable()
        orientationListener = null
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Only the held activity ends time tracking, and only when it is finishing, so a destroy
        // for a configuration change leaves the tracker and reference as they are.
        if (activityRef?.get() !== activity || !activity.isFinishing) return
        Logger.log(-1, tag, "Session time: ${timeTracker.snapshot()}")
        timeTracker.stop()
        activityRef = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    /**
     * Sees the activity's touches through its window callback (a released touch is a click) and
     * its focus changes through the view tree.
     */
    private fun trackInteractions(activity: Activity) {
        val window = activity.window
        val original = window.callback ?: return
        // A callback that is already a proxy is not wrapped again, so resuming the same activity
        // neither stacks proxies nor adds a second focus listener.
        if (Proxy.isProxyClass(original.javaClass)) return
        val reference = WeakReference<Activity?>(activity)
        window.callback = Proxy.newProxyInstance(Window.Callback::class.java.classLoader, arrayOf(Window.Callback::class.java)) { _, method, args ->
            val event = args?.firstOrNull()
            // Only ACTION_UP counts, as one click at the touch's raw screen position; every call
            // still reaches the original callback.
            if (method.name == "dispatchTouchEvent" && event is MotionEvent && event.actionMasked == MotionEvent.ACTION_UP) {
                val point = TimedPoint(event.rawX.toInt(), event.rawY.toInt())
                sessionHandler.trackInteraction(TouchOverlay.trackClick(reference, ViewOffsets.rootOf(activity), point))
            }
            try {
                // Unwrapping rethrows the original callback's own exception, and its return value,
                // such as dispatchTouchEvent's Boolean, is passed back unchanged.
                method.invoke(original, *(args ?: emptyArray()))
            } catch (e: InvocationTargetException) {
                throw e.targetException
            }
        } as Window.Callback
        // The view losing focus is reported as an exit before the gaining view's start; either may
        // be null.
        window.decorView.viewTreeObserver.addOnGlobalFocusChangeListener { oldFocus, newFocus ->
            oldFocus?.let { sessionHandler.trackInteraction(TouchOverlay.trackFocusExit(it, reference)) }
            newFocus?.let { sessionHandler.trackInteraction(TouchOverlay.trackFocusStart(it, reference)) }
        }
    }
}
