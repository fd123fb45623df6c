package app.analytics.event

import android.os.Bundle
import app.sdk.core.internal.analytics.SessionHandler
import app.tracking.event.AnrEvent
import app.tracking.event.CustomEvent
import app.tracking.event.DataEvent
import app.tracking.event.Event
import app.tracking.event.NamedEvent
import app.tracking.event.RecordEvent
import app.tracking.event.ScreenEvent
import app.session.data.EventData
import app.capture.task.TaskQueueHandler
import app.net.model.EventsRequest
import sdk.core.internal.ServiceLocator
import app.session.data.RecordData
import app.screen.ErrorLogger
import app.screen.FileUtils
import app.screen.IdGenerator
import app.screen.JsonListWriter
import app.screen.Logger
import app.screen.SdkState
import com.smartlook.sdk.smartlook.analytics.video.model.annotation.ViewState
import com.smartlook.sdk.smartlook.analytics.video.model.annotation.ViewType
import java.io.File
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.json.JSONObject

class EventTracker {

    companion object {
        private val TAG = EventTracker::class.java.simpleName

        private val FLUSH_INTERVAL_MS = TimeUnit.SECONDS.toMillis(20)
    }

    /** Cached combined properties (session + user). */
    private var combinedProperties: JSONObject? = null

    /** Cached session-scoped properties. */
    private var sessionProperties: JSONObject? = null

    /** Cached user-scoped properties. */
    private var userProperties: JSONObject? = null

    /** Lazily obtained API handler for uploading events. */
    private val uploadApiHandler: TaskQueueHandler by lazy { ServiceLocator.uploadApiHandler() }

    /** Lazily obtained session handler. */
    private val sessionHandler: SessionHandler by lazy { ServiceLocator.sessionHandler() }

    /** Scheduled executor for periodic flush of events to disk. */
    private var executor: ScheduledThreadPoolExecutor? = null

    /**
     * In-memory buffer of events that have been tracked but not yet written to the session file.
     * Flushed to disk periodically or when explicitly requested.
     */
    private var pendingEvents = ArrayList<Event>()

    /**
     * Active timed events keyed by their unique event ID. Stores the event name, start time,
     * and optional properties so that the duration can be calculated when the event is stopped.
     */
    private val timedEvents = HashMap<String, TimedEvent>()

    /** Set to `true` when the current session has finished and no new events should be tracked. */
    private var sessionFinished = false

    /**
     * Immutable holder for a timed event that has been started but not yet stopped.
     *
     * @property eventName The analytics event name.
     * @property properties Optional custom properties provided at start time.
     */
    private class TimedEvent(
        val eventName: String,
        val properties: JSONObject?
    ) {
        val startTime: Long = System.currentTimeMillis()
    }

    //---------------------------------------------------------------------------------------------
    // PUBLIC API — EVENT TRACKING
    //---------------------------------------------------------------------------------------------

    /**
     * Tracks a generic event with no custom properties.
     */
    fun trackEvent(genericEventName: String) {
        trackEvent(genericEventName, null as JSONObject?)
    }

    /**
     * Tracks a generic event with optional Android [Bundle] properties.
     */
    fun trackEvent(genericEventName: String, properties: Bundle?) {
        trackEvent(genericEventName, JsonListWriter.fromBundle(properties))
    }

    /**
     * Tracks a generic event with optional custom properties.
     *
     * Ignored when events cannot be tracked.
     */
    fun trackEvent(genericEventName: String, customProperties: JSONObject?) {
        Logger.log(-1, TAG, "track(): eventName=[$genericEventName] canTrack=[${canTrack()}]")
        if (canTrack()) {
            // The merge keeps the list order: custom properties, then session and user properties.
            val properties = JsonListWriter.merge(
                listOf(customProperties, getCombinedProperties()),
                false
            )
            enqueueEvent(Event(genericEventName, properties))
        }
    }

    /**
     * Tracks a screen view event.
     */
    fun trackScreen(screenName: String) {
        if (canTrack()) {
            enqueueEvent(
                ScreenEvent(
                    IdGenerator.randomUuid(), screenName, Event.UNSET_DURATION,
                    ScreenEvent.viewStateToEventType("start"), getCombinedProperties()
                )
            )
        }
    }

    /**
     * Tracks an application-not-responding event with the main thread's stack trace.
     */
    fun trackAnr(startTrace: String) {
        if (canTrack()) {
            enqueueEvent(AnrEvent(startTrace, getCombinedProperties()))
        }
    }

    /**
     * Tracks a named event with custom properties.
     *
     * Session and user properties are merged in.
     */
    fun trackNamedEvent(eventName: String, genericName: String, customProperties: JSONObject) {
        if (canTrack()) {
            // Here the session and user properties are merged directly instead of using the cached
            // combined object.
            val properties = JsonListWriter.merge(
                listOf(customProperties, loadSessionProperties(), loadUserProperties()),
                false
            )
            enqueueEvent(NamedEvent(eventName, genericName, properties))
        }
    }

    /**
     * Tracks a view lifecycle event.
     *
     * @param screenName The screen or fragment name.
     * @param identifier A unique identifier for the view instance.
     * @param duration The view's duration.
     * @param viewType The type of view (as defined by [ViewType]).
     * @param viewState The state of the view (as defined by [ViewState]).
     */
    fun trackViewEvent(
        screenName: String, identifier: String, duration: Long,
        @ViewType viewType: String, @ViewState viewState: String
    ) {
        if (canTrack()) {
            enqueueEvent(
                ScreenEvent(
                    identifier, screenName, duration,
                    ScreenEvent.viewStateToEventType(viewState),
                    buildViewTypeProperties(viewType)
                )
            )
        }
    }

    /**
     * Tracks an event with metadata attached.
     *
     * @param eventName The name of the event.
     * @param data The event metadata to attach.
     */
    fun trackEventWithData(eventName: String, data: EventData) {
        if (canTrack()) {
            enqueueEvent(DataEvent(eventName, data, getCombinedProperties()))
        }
    }

    /**
     * Tracks an analytics record.
     */
    @Throws(JSONException::class)
    fun trackRecord(record: RecordData) {
        if (canTrack()) {
            // The record's own JSON comes first in the merge, followed by the session and user
            // properties.
            val properties = JsonListWriter.merge(
                listOf(record.toJson(), loadSessionProperties(), loadUserProperties()),
                false
            )
            enqueueEvent(RecordEvent(record, properties))
        }
    }

    //---------------------------------------------------------------------------------------------
    // PUBLIC API — TIMED EVENTS
    //---------------------------------------------------------------------------------------------

    /**
     * Starts a timed event with no custom properties.
     *
     * @param eventName The event name.
     * @return A unique event ID to pass to [stopTimedEvent] or [cancelTimedEvent],
     *         or `null` if tracking is not active.
     */
    fun startTimedEvent(eventName: String): String? {
        return startTimedEvent(eventName, null as JSONObject?)
    }

    /**
     * Starts a timed event with Android [Bundle] properties.
     */
    fun startTimedEvent(eventName: String, properties: Bundle?): String? {
        return startTimedEvent(eventName, JsonListWriter.fromBundle(properties))
    }

    /**
     * Starts a timed event with custom properties.
     *
     * @param eventName The event name.
     * @param customProperties Optional custom properties to attach.
     * @return A unique event ID, or `null` if tracking is not active.
     */
    fun startTimedEvent(eventName: String, customProperties: JSONObject?): String? {
        Logger.log(-1, TAG, "startTimedCustomEvent(): eventName=[$eventName] canTrack=[${canTrack()}]")
        if (canTrack()) {
            // The ID is stored with a start time taken now. If tracking is off, nothing is stored
            // and the caller gets null. Passing that null to stop or cancel is not possible,
            // because they take a non-null String.
            val id = IdGenerator.randomUuid()
            timedEvents[id] = TimedEvent(eventName, customProperties)
            return id
        }
        return null
    }

    /**
     * Stops a timed event and records its duration.
     *
     * @param eventId The event ID returned by [startTimedEvent].
     */
    fun stopTimedEvent(eventId: String) {
        stopTimedEvent(eventId, null as JSONObject?)
    }

    /**
     * Stops a timed event with additional Android [Bundle] properties.
     */
    fun stopTimedEvent(eventId: String, properties: Bundle?) {
        stopTimedEvent(eventId, JsonListWriter.fromBundle(properties))
    }

    /**
     * Stops a timed event, merging additional custom properties, and records its duration.
     */
    fun stopTimedEvent(eventId: String, additionalProperties: JSONObject?) {
        Logger.log(-1, TAG, "stopTimedCustomEvent(): eventId=[$eventId] canTrack=[${canTrack()}]")
        // An unknown, already stopped or cancelled ID is silently ignored, as is any stop while
        // tracking is off. In that last case the entry stays in the map.
        if (canTrack() && timedEvents.containsKey(eventId)) {
            // containsKey was checked just above on the same map, so remove() returns the entry
            // here and the !! holds, unless another thread removes the same ID in between.
            val timedEvent = timedEvents.remove(eventId)!!
            val properties = JsonListWriter.merge(
                listOf(timedEvent.properties, additionalProperties, getCombinedProperties()),
                false
            )
            // The duration runs from when the TimedEvent was constructed in startTimedEvent to
            // now, both measured with currentTimeMillis. For example, a start at 1000 and a stop
            // at 4500 gives 3500 ms. A change to the wall clock in between shifts the result.
            val duration = System.currentTimeMillis() - timedEvent.startTime
            enqueueEvent(CustomEvent(timedEvent.eventName, duration, properties))
        }
    }

    /**
     * Cancels a timed event without recording it.
     *
     * @param eventId The event ID returned by [startTimedEvent].
     * @param reason A human-readable reason for cancellation.
     */
    fun cancelTimedEvent(eventId: String, reason: String) {
        cancelTimedEvent(eventId, reason, null as JSONObject?)
    }

    /**
     * Cancels a timed event with additional Android [Bundle] properties.
     */
    fun cancelTimedEvent(eventId: String, reason: String, properties: Bundle?) {
        cancelTimedEvent(eventId, reason, JsonListWriter.fromBundle(properties))
    }

    /**
     * Cancels a timed event with additional custom properties and a reason.
     */
    fun cancelTimedEvent(eventId: String, reason: String, additionalProperties: JSONObject?) {
        Logger.log(-1, TAG, "cancelTimedCustomEvent(): eventId=[$eventId]canTrack=[${canTrack()}]")
        // The event is still recorded, with its duration and a reason attached, so cancelling is
        // not the same as discarding it. An unknown ID does nothing.
        if (canTrack() && timedEvents.containsKey(eventId)) {
            val timedEvent = timedEvents.remove(eventId)!!
            val properties = JsonListWriter.merge(
                listOf(timedEvent.properties, additionalProperties, getCombinedProperties()),
                false
            )
            val duration = System.currentTimeMillis() - timedEvent.startTime
            enqueueEvent(CustomEvent(timedEvent.eventName, duration, properties, reason))
        }
    }

    /**
     * Cancels all currently active timed events.
     *
     * @param reason A human-readable reason for cancellation.
     */
    fun cancelAllTimedEvents(reason: String) {
        Logger.log(-1, TAG, "Canceling all timed events because of: $reason")
        // Iterate over a copy, cancelling removes the event from the map
        for (eventId in ArrayList(timedEvents.keys)) {
            cancelTimedEvent(eventId, reason)
        }
    }

    //---------------------------------------------------------------------------------------------
    // PUBLIC API — FLUSH & PERSISTENCE
    //---------------------------------------------------------------------------------------------

    /**
     * Flushes pending events to disk and optionally schedules uploads.
     *
     * @param isSessionFinished If `true`, marks the session as finished and stops the executor.
     * @param cancelSend If `true`, events are written to disk but not enqueued for upload.
     * @param key Key of the memory-cached session the pending events are written for.
     */
    fun flush(isSessionFinished: Boolean, cancelSend: Boolean, key: String) {
        Logger.log(-1, TAG, String.format("Flushing events: isSessionFinished=[%b]", isSessionFinished))
        // Marking the session finished first makes canTrack false for an open session from here
        // on, and the periodic ticks stop before the final drain below.
        if (isSessionFinished) {
            sessionFinished = true
            stopExecutor()
        }

        val eventList = drainPendingEvents()
        // The pending events are drained and written before the folders are scanned, so this
        // call's events are part of what gets read back for upload.
        flushSessionEvents(eventList, key)

        // Check for session events in the cached folders
        val cachedSessionName = sessionHandler.sessionName
        val cachedFormatDir = FileUtils.sessionFolder(true, true, cachedSessionName)
        val sessionAnalyticsFiles = cachedFormatDir.listFiles()
        if (sessionAnalyticsFiles != null) {
            // Each child of the cached session folder is treated as one session key. Its events
            // are read and its files are collected for the upload request.
            for (i in sessionAnalyticsFiles.indices) {
                val sessionName = sessionHandler.sessionName
                val sessionKey = sessionAnalyticsFiles[i].name
                // sessionKeyFolderPath is the whole session directory (session + analytical + session key) in cached format
                val sessionKeyFolderPath = FileUtils.sessionFolder(true, true, sessionName, sessionKey)
                val finalEventList = FileUtils.readEvents(sessionKeyFolderPath)

                val cachedEventsFiles = ArrayList<File>()

                // listFiles() may return null for a child that is not a directory. addAll would
                // then fail here.
                cachedEventsFiles.addAll(sessionAnalyticsFiles[i].listFiles())

                Logger.log(-1, TAG, "flush(): just before loadAnalyticsEventsFromFolder: isSessionFinished=[$isSessionFinished]")

                // When cancelSend is true, or the folder holds no events, nothing is uploaded, but
                // the events already written stay on disk.
                if (!cancelSend && finalEventList.isNotEmpty()) {
                    Logger.log(-1, TAG, String.format("flush(): analyticsFolderPath=[%s]", sessionKeyFolderPath.path))


                    ErrorLogger.logFiles(-1, TAG, cachedEventsFiles, "flush(): cachedEventsFiles=[%s]")


                    // Upload events
                    if (sessionHandler.isSessionFile(sessionAnalyticsFiles[i].name) && sessionHandler.isSessionActive()) {
                        uploadApiHandler.enqueue(
                            if (isSessionFinished) sessionKeyFolderPath else null,
                            cachedEventsFiles.toTypedArray(), EventsRequest(finalEventList),
                            false, sessionAnalyticsFiles[i].name
                        )
                    }
                }
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    // PUBLIC API — SESSION & PROPERTY MANAGEMENT
    //---------------------------------------------------------------------------------------------

    /**
     * Updates custom properties (session or user scoped) that will be attached to all future events.
     *
     * @param customProperties The properties to merge in.
     * @param userScoped `true` for user-scoped properties, `false` for session-scoped.
     */
    @Throws(JSONException::class)
    fun updateProperties(customProperties: JSONObject?, userScoped: Boolean) {
        if (customProperties != null) {
            // The input is deep-copied, so later changes by the caller to its JSONObject do not
            // reach the cached properties.
            val copy = JsonListWriter.deepCopy(customProperties)
            if (userScoped) {
                userProperties = JsonListWriter.mergeInto(loadUserProperties(), copy, userScoped)
                // Saving also clears the combined cache, so the next event picks up the new
                // values.
                saveUserProperties()
            } else {
                sessionProperties = JsonListWriter.mergeInto(loadSessionProperties(), copy, userScoped)
                saveSessionProperties()
            }
        }
    }

    /**
     * Removes a property by name from both session and user scopes.
     */
    fun removeProperty(name: String) {
        // Both scopes are loaded first, so a name persisted but not yet cached is still removed
        // from storage.
        loadSessionProperties()
        loadUserProperties()

        // A scope with no stored properties stays null and nothing is written for it.
        if (sessionProperties != null) {
            sessionProperties?.remove(name)
            saveSessionProperties()
        }
        if (userProperties != null) {
            userProperties?.remove(name)
            saveUserProperties()
        }
    }

    /**
     * Deletes the current session's analytics folders and clears the pending events.
     */
    fun clearSessionData() {
        val sessionName = sessionHandler.sessionName

        // session folder
        FileUtils.delete(FileUtils.sessionFolder(true, false, sessionName))

        // record session folder
        FileUtils.delete(FileUtils.sessionRecordFolder(true, false, sessionName))

        // The buffer is replaced under the lock used by drainPendingEvents.
        synchronized(this) { pendingEvents = ArrayList() }
    }

    /**
     * Reactivates event tracking by clearing the session-finished flag.
     */
    fun resumeTracking() {
        sessionFinished = false
    }

    /**
     * Resets all cached properties and clears the persisted state.
     */
    fun reset() {
        // Clearing the caches together with the store makes the next load read the cleared store,
        // instead of keeping stale values in memory.
        combinedProperties = null
        sessionProperties = null
        userProperties = null
        SdkState.clearAll()
    }

    //---------------------------------------------------------------------------------------------
    // PUBLIC API — INTERNAL / APP-FACING HELPERS
    //---------------------------------------------------------------------------------------------

    /**
     * Returns the custom events for the specified session key and the record with the given [recordOrder].
     */
    fun getSessionCustomEvents(sessionKey: String, recordOrder: Int): ArrayList<Event> {
        Logger.log(-1, TAG,"getWholeSessionEventsStack(): sessionKey=[$sessionKey] recordOrder=[$recordOrder]")

        // Retrieve events in the RAM cache
        val pendingEventsForTheSession = drainPendingEvents()

        // Write events into the EventsCache
        writeAnalyticsFile(pendingEventsForTheSession, sessionKey)

        // Retrieve events from the EventsCache
        val sessionCachePath = FileUtils.sessionRecordFolder(
            true, false, sessionKey, recordOrder.toString()
        )
        val events = FileUtils.readEvents(sessionCachePath)

        // Remove it
        FileUtils.delete(sessionCachePath)

        // Return it: the pending events were written into the EventsCache above, so they are
        // already part of it
        val customEvents = ArrayList<Event>()
        for (event in events) {
            if (event.isCustomEvent()) {
                customEvents.add(event)
            }
        }
        // Only events flagged as custom are returned. All other buffered events were still written
        // to disk above.
        return customEvents
    }

    //---------------------------------------------------------------------------------------------
    // INTERNAL — CONFIGURATION & PROPERTY HELPERS
    //---------------------------------------------------------------------------------------------

    /**
     * Returns `true` if event tracking is active (full tracking or tracking that ignores user interaction).
     */
    val isTrackingEnabled: Boolean
        get() {
            val mode = SdkState.getEventTrackingMode()
            return mode == "full_tracking" || mode == "ignore_user_interaction"
        }

    /**
     * Returns `true` if the tracking mode is full tracking.
     */
    val isFullTracking: Boolean
        get() = SdkState.getEventTrackingMode() == "full_tracking"

    /**
     * Returns `true` if a new event can be tracked. This is true when:
     * - The session is not open, OR
     * - The session is active AND not finished AND tracking is enabled.
     */
    private fun canTrack(): Boolean {
        // When no session is open, tracking is always allowed, whatever the tracking mode or the
        // finished flag. Only an open session is gated by being active, not finished, and in
        // full_tracking or ignore_user_interaction mode.
        return !sessionHandler.isSessionOpen() ||
                (sessionHandler.isSessionActive() && !sessionFinished && isTrackingEnabled)
    }

    /**
     * Returns a combined [JSONObject] merging session and user properties.
     * The result is cached and invalidated when properties are updated.
     */
    private fun getCombinedProperties(): JSONObject? {
        // The cache is rebuilt only while null. saveUserProperties, saveSessionProperties and
        // reset clear it.
        if (combinedProperties == null) {
            val properties = ArrayList<JSONObject?>()
            properties.add(loadSessionProperties())
            properties.add(loadUserProperties())

            combinedProperties = JsonListWriter.merge(properties, false)
        }
        return combinedProperties
    }

    /**
     * Loads and caches user-scoped properties from [SdkState].
     */
    private fun loadUserProperties(): JSONObject? {
        if (userProperties == null) {
            // A stored value that cannot be parsed is logged and leaves the cache null, so every
            // later call tries to parse it again.
            try {
                val properties = SdkState.getGlobalProps()
                if (properties != null) {
                    userProperties = JSONObject(properties)
                }
            } catch (exception: Exception) {
                ErrorLogger.logException(-1, TAG, exception)
            }
        }
        return userProperties
    }

    /**
     * Persists user-scoped properties to [SdkState] and invalidates the combined cache.
     */
    private fun saveUserProperties() {
        // Invalidate combined properties
        combinedProperties = null
        // A null userProperties becomes the text "null" through toString().
        SdkState.setGlobalProps(userProperties.toString())
    }

    /**
     * Loads and caches session-scoped properties from [SdkState].
     */
    private fun loadSessionProperties(): JSONObject? {
        if (sessionProperties == null) {
            try {
                val properties = SdkState.getGlobalImmutableProps()
                if (properties != null) {
                    sessionProperties = JSONObject(properties)
                }
            } catch (exception: Exception) {
                ErrorLogger.logException(-1, TAG, exception)
            }
        }
        return sessionProperties
    }

    /**
     * Persists session-scoped properties to [SdkState] and invalidates the combined cache.
     */
    private fun saveSessionProperties() {
        // Invalidate combined properties
        combinedProperties = null
        // A null sessionProperties becomes the text "null" through toString().
        SdkState.setGlobalImmutableProps(sessionProperties.toString())
    }

    //---------------------------------------------------------------------------------------------
    // INTERNAL — EVENT BUFFERING & PERSISTENCE
    //---------------------------------------------------------------------------------------------

    /**
     * Builds a properties [JSONObject] that includes the view type
     * merged with the current session and user properties.
     */
    private fun buildViewTypeProperties(@ViewType viewType: String): JSONObject? {
        // The view type JSON comes first, ahead of the combined session and user properties.
        return JsonListWriter.merge(
            listOf<JSONObject?>(ScreenEvent.generateViewTypeJson(viewType), getCombinedProperties()),
            false
        )
    }

    /**
     * Enqueues an event to the in-memory buffer and ensures the flush executor is running.
     * Triggers an immediate flush if the buffer exceeds 100 events.
     */
    private fun enqueueEvent(event: Event) {
        // Every tracked event goes through this method, so this buffer only grows here and only
        // shrinks when drained. The add takes the lock that drainPendingEvents swaps under.
        synchronized(this) { pendingEvents.add(event) }

        // Start the executor if not started
        scheduleFlush(createFlushRunnable())

        // Write into persistence storage if pendingEvents longer than 100
        if (pendingEvents.size > 100) {
            persistPendingEvents()
        }
    }

    /**
     * Creates a [Runnable] that flushes pending events to disk on each scheduled tick.
     */
    private fun createFlushRunnable(): Runnable {
        // Flush thread
        return Runnable {
            persistPendingEvents()
        }
    }

    /**
     * Starts the periodic flush executor if not already running.
     */
    private fun scheduleFlush(runnable: Runnable) {
        // Start the executor if not started
        if (executor == null) {
            // The pool is sized at two threads, but it only ever receives the single fixed-rate
            // task scheduled below.
            executor = ScheduledThreadPoolExecutor(2)
            // The first run happens one full interval (20 s) after the first event, not at once.
            // Ticks then fire every 20 s whether or not events are pending. persistPendingEvents
            // returns early on an empty buffer.
            executor?.scheduleAtFixedRate(runnable, FLUSH_INTERVAL_MS, FLUSH_INTERVAL_MS, TimeUnit.MILLISECONDS)
        }
    }

    /**
     * Drains the in-memory pending events buffer and writes them to disk.
     * If upload is enabled, also enqueues them for upload. No-op if the buffer is empty.
     */
    private fun persistPendingEvents() {
        // Write into persistence storage
        if (pendingEvents.isEmpty()) {
            return
        }

        // Clean RAM
        val eventList = drainPendingEvents()

        // Write into the EventsCache
        if (sessionHandler.hasCachedSession()) {
            writeAnalyticsFolder(
                eventList, sessionHandler.getMemoryCachedSession("").sessionName
            )
        }
        val analyticalEventsFile = writeAnalyticsFile(
            eventList, sessionHandler.getMemoryCachedSession("").sessionName
        )

        // Enqueue
        if (sessionHandler.isUploadEnabled() && sessionHandler.isSessionActive()) {
            uploadApiHandler.enqueue(
                analyticalEventsFile, null, EventsRequest(eventList), false,
                sessionHandler.sessionIndex.toString()
            )
        }
    }

    /**
     * Returns the current pending events buffer and replaces it with a new empty list.
     * Thread-safe via synchronization on this tracker.
     */
    private fun drainPendingEvents(): ArrayList<Event> {
        // The lock is on this tracker, not on the list that is about to be replaced, and add() in
        // enqueueEvent takes the same lock, so no event is added to a list already copied. The
        // copy is what lets the caller keep the drained events while new events go into a fresh
        // list.
        synchronized(this) {
            val eventList = ArrayList(pendingEvents)
            pendingEvents = ArrayList()
            return eventList
        }
    }

    /**
     * Shuts down and releases the flush executor.
     */
    private fun stopExecutor() {
        executor?.shutdown()
        executor = null
    }

    /**
     * Writes events to a file in the EventsCache format and returns the resulting [File].
     * Uses the session handler's memory-cached session name and key.
     */
    private fun writeAnalyticsFile(eventList: ArrayList<Event>, key: String): File {
        // The memory-cached session is looked up twice by the same key, once for the session key
        // and once for the session name.
        val sessionKey = sessionHandler.getMemoryCachedSession(key).sessionKey
        val sessionEventsFile = FileUtils.analyticsFile(
            true, sessionHandler.getMemoryCachedSession(key).sessionName, sessionKey
        )
        FileUtils.writeEvents(sessionEventsFile, eventList)
        return sessionEventsFile
    }

    /**
     * Writes events into the folder format of the EventsCache and returns the resulting [File].
     * Uses the session handler's memory-cached session name and key.
     */
    private fun writeAnalyticsFolder(eventList: ArrayList<Event>, key: String): File {
        val sessionKey = sessionHandler.getMemoryCachedSession(key).sessionKey
        val sessionEventsFolder = FileUtils.analyticsFolder(
            true, sessionHandler.getMemoryCachedSession(key).sessionName, sessionKey
        )
        FileUtils.writeEvents(sessionEventsFolder, eventList)
        return sessionEventsFolder
    }

    /**
     * Flushes a list of events to the appropriate storage (folder and/or file format)
     * based on whether a cached session exists.
     */
    private fun flushSessionEvents(eventList: ArrayList<Event>, key: String) {
        // An empty list writes nothing, so no empty files are created.
        if (eventList.isNotEmpty()) {
            if (sessionHandler.hasCachedSession()) {
                writeAnalyticsFolder(eventList, key)
            }
            writeAnalyticsFile(eventList, key)
        }
    }
}
