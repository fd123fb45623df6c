/*
 * Holds one instance of each SDK component and hands it out through a matching accessor function.
 * Each instance is built by Kotlin's `lazy`, so nothing is constructed when the object loads; the
 * constructor runs on the first accessor call. With `lazy`'s default synchronized mode, threads
 * racing on a first call all receive the same instance. The instances live as long as the process,
 * so every caller, tests included, shares the same component state.
 */
package sdk.core.internal

import app.analytics.event.EventTracker
import app.capture.overlay.ViewTreeHolder
import app.capture.session.VideoCapture
import app.capture.task.TaskQueueHandler
import app.sdk.core.internal.analytics.CacheHandler
import app.sdk.core.internal.analytics.SessionHandler
import app.session.sync.SessionSync
import com.milelia.sdk.recorder.api.RecordApi

/**
 * The SDK's parts, each made once on first use.
 */
object ServiceLocator {

    /**
     * Each delegate runs its constructor at most once and caches the result, so constructor side
     * effects happen at first access, not at startup.
     */
    private val sessionHandlerInstance by lazy { SessionHandler() }
    private val cacheHandlerInstance by lazy { CacheHandler() }
    private val trackingHandlerInstance by lazy { EventTracker() }
    private val uploadApiHandlerInstance by lazy { TaskQueueHandler() }
    private val nativeScreenshotHandlerInstance by lazy { ViewTreeHolder() }
    private val screenLifecycleHandlerInstance by lazy { ScreenLifecycleHandler() }
    private val crashTrackingHandlerInstance by lazy { CrashTrackingHandler() }
    private val anrTrackingHandlerInstance by lazy { AnrTrackingHandler() }
    private val connectionTrackingHandlerInstance by lazy { ConnectionTrackingHandler() }
    private val restHandlerInstance by lazy { RecordApi() }
    private val apiClientInstance by lazy { SessionSync() }
    private val videoCaptureInstance by lazy { VideoCapture() }

    /**
     * Accessors add nothing to the delegates; repeated calls return the identical instance.
     */
    fun sessionHandler(): SessionHandler = sessionHandlerInstance
    fun cacheHandler(): CacheHandler = cacheHandlerInstance
    fun trackingHandler(): EventTracker = trackingHandlerInstance
    fun uploadApiHandler(): TaskQueueHandler = uploadApiHandlerInstance
    fun nativeScreenshotHandler(): ViewTreeHolder = nativeScreenshotHandlerInstance
    fun screenLifecycleHandler(): ScreenLifecycleHandler = screenLifecycleHandlerInstance
    fun crashTrackingHandler(): CrashTrackingHandler = crashTrackingHandlerInstance
    fun anrTrackingHandler(): AnrTrackingHandler = anrTrackingHandlerInstance
    fun connectionTrackingHandler(): ConnectionTrackingHandler = connectionTrackingHandlerInstance
    fun restHandler(): RecordApi = restHandlerInstance
    fun apiClient(): SessionSync = apiClientInstance
    fun videoCapture(): VideoCapture = videoCaptureInstance
}
