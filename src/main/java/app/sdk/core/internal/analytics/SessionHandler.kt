package app.sdk.core.internal.analytics

import android.view.View
import app.analytics.model.NetworkEvent
import app.capture.overlay.ViewTreeHolder
import app.net.model.CheckResponse
import app.net.model.InitResponse
import app.screen.AppContext
import app.screen.IdGenerator
import app.screen.Logger
import app.screen.SdkState
import app.screen.WindowUtils
import app.session.data.TouchEvent
import com.milelia.sdk.recorder.analytics.AppState
import sdk.core.analytics.video.model.SessionEvent
import sdk.core.analytics.video.model.TrackedEvent
import sdk.core.internal.ServiceLocator
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The recording sessions: a session is opened by startRecording and synced with the server (check,
 * then init of each record); it is active once the server gave it a sid. Each session is cached in
 * memory under its name with its records (record "0" first, a new one for each batch after a
 * closed one). Also holds the views and activities masking applies to and the rotation.
 */
class SessionHandler {

    private val tag = SessionHandler::class.java.simpleName
    private val tracker by lazy { ServiceLocator.trackingHandler() }
    private val videoCapture by lazy { ServiceLocator.videoCapture() }
    private val apiClient by lazy { ServiceLocator.apiClient() }

    /** One record of a session: its id from the server, when it started and whether it is closed. */
    class Record(val index: Int, var startTime: Long) {
        var rid: String? = null
        var finished = false
    }

    /** A session cached in memory; [sessionKey] is the index of its current record. */
    class CachedSession(val sessionName: String) {
        var session: CheckResponse? = null
        var sid: String? = null
        /**
         * Records are only appended, so a record's position in the list equals its index.
         */
        private val records = CopyOnWriteArrayList<Record>()

        /**
         * The index of the last record as text, e.g. three records give "2"; also "0" while there
         * is none.
         */
        val sessionKey: String
            get() = (records.size - 1).coerceAtLeast(0).toString()

        /**
         * rectype is compared with the index as text, so "00" or " 0" match no record.
         */
        fun getRecord(rectype: String): Record? = records.firstOrNull { it.index.toString() == rectype }

        fun frameCount(): Int = records.size

        fun hasRecording(): Boolean = session?.isRecordingAllowed == true && records.isNotEmpty()

        /**
         * Closes the current record; the next batch starts a new one. Nothing reads the final flag
         * or the display size, so they are not kept.
         */
        @Suppress("UNUSED_PARAMETER")
        fun setRecordingFinished(isFinal: Boolean, width: Float, height: Float) {
            // Does nothing while there is no record.
            records.lastOrNull()?.finished = true
        }

        /** A closed record's files are uploaded. */
        fun shouldSaveFrame(frameNumber: Int): Boolean = getRecord(frameNumber.toString())?.finished == true

        /** Without recording allowed by the server the files are not kept. */
        fun shouldDeleteFrame(frameNumber: Int): Boolean = session?.isRecordingAllowed != true

        /**
         * Starts the record the next frames go to: the first one, or a new one after a closed one;
         * an open record only takes the new start time. Returns a newly started record.
         */
        fun startRecord(time: Long): Record? {
            val last = records.lastOrNull()
            // An open record is reused, so a new one follows only a closed one; null tells the
            // caller nothing new needs syncing.
            if (last != null && !last.finished) {
                last.startTime = time
                return null
            }
            // The new record's index is its position, e.g. after records 0 and 1 it gets 2.
            return Record(records.size, time).also { records.add(it) }
        }
    }

    /**
     * Every session stays in this map under its name; nothing in this class removes one.
     */
    private val sessions = HashMap<String, CachedSession>()
    /**
     * A session exists before any recording, so current is never null.
     */
    private var current = newSession()
    /**
     * open runs from startRecording to stopRecording; active is set only once a record got its sid
     * while open.
     */
    private var open = false
    private var active = false

    var currentAppState: AppState? = null
        private set
    var isRefreshing = false
        private set

    private val maskedViews = CopyOnWriteArrayList<WeakReference<View>>()
    private val unmaskedViews = CopyOnWriteArrayList<WeakReference<View>>()
    private val ignoredActivities = CopyOnWriteArrayList<Class<Any>>()
    private var rotation = 0
    private val viewStarts = HashMap<String, Pair<String, Long>>()

    val currentSession: CheckResponse?
        get() = current.session
    val currentSid: String?
        get() = current.sid
    val sessionName: String
        get() = current.sessionName
    val sessionIndex: Int
        get() = current.sessionKey.toInt()

    /**
     * The session is registered under its random name as soon as it is created, before the server
     * knows it.
     */
    private fun newSession(): CachedSession =
        CachedSession(IdGenerator.randomUuid()).also { synchronized(sessions) { sessions[it.sessionName] = it } }

    /**
     * An unknown key gives the current session rather than null.
     */
    fun getMemoryCachedSession(key: String): CachedSession = synchronized(sessions) { sessions[key] } ?: current

    fun getRecord(rectype: String): Record? = current.getRecord(rectype)

    fun isSessionOpen(): Boolean = open

    fun isSessionActive(): Boolean = open && active

    fun hasCachedSession(): Boolean = current.session != null

    /**
     * A name counts only if it is the index of a record of the current session, e.g. "1".
     */
    fun isSessionFile(name: String): Boolean = current.getRecord(name) != null

    fun isUploadEnabled(): Boolean = current.session?.isAnalyticsAllowed == true

    fun isRecordingEnabled(): Boolean =
        SdkState.isRecordingFlag() && current.session?.isRecordingAllowed == true && isSessionActive()

    /**
     * Opens a new session and starts its sync with the server; needs the api key stored by setup.
     */
    fun startRecording() {
        // A second start while open is ignored, so the running session keeps its records.
        if (open) return
        // Treated as no api key set; recording is refused.
        if (SdkState.getSettingKey() == "NOT_DEFINED") {
            Logger.log(0, tag, "Recording cannot start before setup with an api key!")
            return
        }
        // A session the server has already answered is never reused; one with no saved session yet
        // keeps its name.
        if (current.session != null) current = newSession()
        current.startRecord(System.currentTimeMillis())
        currentAppState = AppState(System.currentTimeMillis())
        open = true
        // Stays inactive until saveRecord stores the first sid from the server.
        active = false
        tracker.resumeTracking()
        apiClient.createSession(false)
    }

    /**
     * Closes the last record, writes and uploads the pending events and closes the session.
     */
    fun stopRecording() {
        if (!open) return
        // Capture is stopped and its files written before the events are flushed, both under the
        // session's name while it is still the current one.
        videoCapture.stopVideoCaptureAndCreateVideo(false, sessionName, true)
        tracker.flush(true, false, sessionName)
        open = false
        active = false
        currentAppState = null
    }

    fun saveSession(response: CheckResponse) {
        current.session = response
        // currentAppState is null outside a recording; then only the cached session gets the
        // response.
        currentAppState?.session = response
    }

    /**
     * Stores the server's ids of record [rectype]. The first one activates the session: capture
     * starts when an activity is in the foreground, and a forced referrer update is sent.
     */
    fun saveRecord(response: InitResponse, rectype: String) {
        // A response for a record the current session lacks, e.g. one arriving after a new session
        // began, is dropped.
        val record = current.getRecord(rectype) ?: return
        record.rid = response.rid
        // Each record's response overwrites the session's sid.
        current.sid = response.sid
        currentAppState?.sid = response.sid
        // Only the first saved record while open activates the session and starts capture.
        if (open && !active) {
            active = true
            Logger.log(-1, tag, "Session ${current.sid} is active")
            ServiceLocator.screenLifecycleHandler().startCapture()
        }
        // Runs after every saved record, not only the first.
        apiClient.refreshSession()
    }

    /** Syncs again after a failed call: the whole handshake for record "0", else that record's init. */
    fun requestRefresh(rectype: String) {
        if (!open) return
        // True only during the synchronous calls; finally resets it even when one throws.
        isRefreshing = true
        try {
            // Record "0" of a session not yet active repeats the whole handshake; any other case
            // re-inits only that record.
            if (rectype == "0" && !active) apiClient.createSession(false) else apiClient.requestSession(false, rectype)
        } finally {
            isRefreshing = false
        }
    }

    /** A new batch starts: after a closed record a new one is started and synced. */
    fun setBatchStartTime(time: Long) {
        // Null means the open record was reused, so nothing new is synced.
        val record = current.startRecord(time) ?: return
        // Before activation the new record is not requested here.
        if (isSessionActive()) apiClient.requestSession(false, record.index.toString())
    }

    /**
     * Roots with no activity are kept; a root is left out when its activity is an instance of an
     * ignored class, subclasses included.
     */
    fun rootFilter(): (ViewTreeHolder.RootNode) -> Boolean = { node ->
        val activity = WindowUtils.windowOf(node.view)?.let { AppContext.findActivity(it.context) }
        activity == null || ignoredActivities.none { it.isInstance(activity) }
    }

    fun getRotation(): Int = rotation

    fun setRotation(degrees: Int) {
        rotation = degrees
    }

    /**
     * Cleared references are left out of the result but stay in the list.
     */
    fun getBlacklistedViews(): List<WeakReference<View>> = maskedViews.filter { it.get() != null }

    fun getWhitelistedViews(): List<WeakReference<View>> = unmaskedViews.filter { it.get() != null }

    fun getBlacklistedClasses(): List<Class<Any>> = ArrayList(ignoredActivities)

    /**
     * A view is in at most one of the two lists, and at most once.
     */
    fun maskView(view: View) {
        unmaskedViews.removeAll { it.get() === view }
        if (maskedViews.none { it.get() === view }) maskedViews.add(WeakReference(view))
    }

    fun ignoreView(view: View) = maskView(view)

    /**
     * Mirror of maskView: unmasking removes the view from the masked list.
     */
    fun unmaskView(view: View) {
        maskedViews.removeAll { it.get() === view }
        if (unmaskedViews.none { it.get() === view }) unmaskedViews.add(WeakReference(view))
    }

    fun trackViewVisible(view: View) = unmaskView(view)

    @Suppress("UNCHECKED_CAST")
    fun excludeActivity(activityCls: Class<*>) {
        // Each class is listed once.
        if (activityCls !in ignoredActivities) ignoredActivities.add(activityCls as Class<Any>)
    }

    fun ignoreActivity(activityCls: Class<*>) = excludeActivity(activityCls)

    /** A changed rendering mode takes effect in a new batch when a recording runs. */
    fun handleSessionEvent(event: SessionEvent) {
        Logger.log(-1, tag, "Rendering mode: ${event.renderingMode}")
        // Only while recording is enabled and a sequence runs; otherwise the change is only
        // logged.
        if (isRecordingEnabled() && videoCapture.isSequenceActive()) videoCapture.startNewRecordingAsync(true)
    }

    fun handleTrackedEvent(event: TrackedEvent) {
        Logger.log(-1, tag, "Event tracking mode: ${event.trackingMode}")
    }

    /**
     * A view's start or exit; the exit carries the time since the start of the same screen name.
     */
    fun trackViewChange(screenName: String, viewType: String, viewState: String) {
        val now = System.currentTimeMillis()
        // A start replaces any earlier unmatched start of the same screen name.
        val (id, duration) = if (viewState == "start") {
            IdGenerator.randomUuid().also { viewStarts[screenName] = it to now } to 0L
        } else {
            // An exit takes the start's id and elapsed time, e.g. start at 1000 and exit at 4500
            // give 3500; without a start it gets a fresh id and 0.
            viewStarts.remove(screenName)?.let { it.first to now - it.second } ?: (IdGenerator.randomUuid() to 0L)
        }
        tracker.trackViewEvent(screenName, id, duration, viewType, viewState)
    }

    fun trackNetworkEvent(event: NetworkEvent) {
        tracker.trackEventWithData("network", event)
    }

    /** Clicks and focus changes are kept only in full tracking. */
    fun trackInteraction(event: TouchEvent?) {
        // A null event is ignored.
        if (event != null && tracker.isFullTracking) tracker.trackEventWithData(event.gesture, event)
    }
}
