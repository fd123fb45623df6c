package sdk.core

import sdk.core.analytics.video.config.DisplayConfig
import sdk.core.analytics.video.model.SessionEvent
import sdk.core.analytics.video.model.TrackedEvent
import app.capture.overlay2.VideoSequenceFactory
import sdk.core.config.BetaConfig
import sdk.core.internal.BetaSettings
import sdk.core.internal.ServiceLocator
import app.screen.ActivityFinder
import app.screen.FileUtils
import app.screen.JsonListWriter
import app.screen.Logger
import app.screen.MetadataUtil
import app.screen.SdkState

import android.app.Activity
import android.os.Bundle
import android.support.annotation.ColorInt
import android.text.TextUtils
import android.view.View

import com.smartlook.sdk.smartlook.LogListener
import com.smartlook.sdk.smartlook.RenderingMode
import com.smartlook.sdk.smartlook.RenderingModeOption
import com.smartlook.sdk.smartlook.Smartlook
import com.smartlook.sdk.smartlook.analytics.event.annotations.EventTrackingMode
import com.smartlook.sdk.smartlook.analytics.video.model.annotation.ViewState
import com.smartlook.sdk.smartlook.analytics.video.model.annotation.ViewType

import org.json.JSONObject

/**
 * @property isRecordingEnabled flag to check if recording is enabled
 * @property apiKey value saved by [startWithoutRendering] and restored by [resumeRendering]
 */
@Suppress("TooManyFunctions")
abstract class SmartlookCore {

    private var setupDone: Boolean = false
    var isRecordingEnabled: Boolean = false
        private set
    var apiKey: String? = null
        private set

    private fun isCrossPlatformEngine(): Boolean {
        // With engine fixed to "unity", this always returns true.
        val engine = "unity"
        return engine == "unreal"
                || engine == "unity"
                || engine == "unityLite"
                || engine == "cocos"
                || engine == "flutter"
    }

    fun onLifecycleChange(state: Int) {

    }

    /**
     * Returns the recording enabled flag.
     */
    fun isRecordingFlagSet(): Boolean {
        return isRecordingEnabled
    }

    /**
     * Checks if a value is saved in [apiKey].
     */
    fun hasApiKey(): Boolean {
        return apiKey != null
    }

    /**
     * Checks if recording is active.
     */
    fun isRecordingActive(): Boolean {
        // && short-circuits here, so before setup the lazy handlers are never resolved from the
        // ServiceLocator.
        return setupDone && screenLifecycleHandler.activeFlag().get() && sessionHandler.isSessionActive()
    }

    /**
     * Used to track screen with given [screenName].
     */
    fun trackScreen(screenName: String) {
        // isInitialized logs an error before setup, and the screen is then dropped rather than
        // queued.
        if (isInitialized()) {
            tracker.trackScreen(screenName)
        }
    }

    /**
     * Used to track screen with [screenName].
     */
    fun trackScreenView(screenName: String) {
        if (isInitialized()) {
            tracker.trackScreen(screenName)
        }
    }

    companion object Factory {
        @JvmStatic
        fun initialize() {
        }
    }

    /**
     * Saves the current rendering mode and switches rendering off.
     */
    fun startWithoutRendering() {
        // The current rendering mode string is kept in apiKey so that resumeRendering can restore
        // it after the switch to "no_rendering"; a repeat call keeps the mode saved first.
        if (SdkState.getInternalRenderingMode() != "no_rendering") apiKey = SdkState.getInternalRenderingMode()
        beginSession("no_rendering")
    }

    /**
     * Starts recording.
     */
    fun startRecording() {
        Smartlook.startRecording()
    }

    /**
     * Restores the rendering mode saved by [startWithoutRendering].
     */
    fun resumeRendering() {
        // With nothing saved, no session event is sent. Clearing the value afterwards makes a
        // second call a no-op.
        apiKey?.let { beginSession(it) }
        apiKey = null
    }

    /**
     * Stops recording.
     */
    fun stopRecording() {
        Smartlook.stopRecording()
    }

    /** Clears the log listener
     */
    fun clearLogListener() {
        Logger.setListener(null)
    }

    private fun beginSession(rendering: String?) {
        SdkState.setInternalRenderingMode(rendering)
        // The event reads the mode back from the store, so it carries the value set on the line
        // above.
        sessionHandler.handleSessionEvent(SessionEvent(SdkState.getInternalRenderingMode()))
    }

    private val crashTrackingHandler by lazy { ServiceLocator.crashTrackingHandler() }

    private val anrTrackingHandler by lazy { ServiceLocator.anrTrackingHandler() }

    private val connectionTrackingHandler by lazy { ServiceLocator.connectionTrackingHandler() }

    private val screenLifecycleHandler by lazy { ServiceLocator.screenLifecycleHandler() }

    private val sessionHandler by lazy { ServiceLocator.sessionHandler() }

    private val tracker by lazy { ServiceLocator.trackingHandler() }

    open fun setupWithOptions(
        apiKey: String,
        isRecordingEnabled: Boolean,
        maximumVideoFps: Int?,
        @RenderingMode renderingMode: String?,
        @RenderingModeOption renderingModeOption: String?
    ) {
        val wasSetUp = setupDone
        setupInternal(
            apiKey = apiKey,
            activity = null,
            isRecordingEnabled = isRecordingEnabled,
            maximumVideoFps = maximumVideoFps,
            renderingMode = renderingMode,
            renderingModeOption = renderingModeOption
        )

        // Recording starts only when it is enabled and this call did the setup; a setup skipped
        // because it had already run or the key was empty starts nothing.
        if (isRecordingEnabled && !wasSetUp && setupDone) {
            startRecording()
        }
    }

    /**
     * Passes [activityCls] to the session handler for exclusion
     */
    fun excludeActivity(activityCls: Class<*>) {
        sessionHandler.excludeActivity(activityCls)
    }

    /**
     * Calls [excludeActivity] for each entry of [activitiesList]
     */
    fun excludeActivities(activitiesList: List<Class<*>>) {
        for (activity in activitiesList) excludeActivity(activity)
    }

    /**
     * Passes [view] to the session handler to be ignored
     */
    fun ignoreView(view: View) {
        sessionHandler.ignoreView(view)
    }

    /**
     * Passes [view] to the session handler to be tracked as visible
     */
    fun trackViewVisible(view: View) {
        sessionHandler.trackViewVisible(view)
    }

    /**
     * Passes the given [options] to the Logger
     */
    fun setLogOptions(options: List<Int>) {
        Logger.setOptions(options)
    }

    /**
     * Sets the recording enabled flag
     */
    fun setRecordingEnabled(isEnabled: Boolean) {
        isRecordingEnabled = isEnabled
    }

    /**
     * Sets the saved value returned by [getApiKey]
     */
    fun setApiKey(apiKey: String?) {
        this.apiKey = apiKey
    }

    fun startWithApiKey(apiKey: String) {
        // Sets up with the key and starts recording. An empty key changes nothing.
        if (apiKey.isNotEmpty()) {
            setupWithOptions(apiKey, true, null, null, null)
        }
    }

    /**
     * Sets up SmartlookCore once for a valid api key.
     *
     * @param apiKey API key; keys starting with "beta_" also enable the beta configuration.
     */
    open fun setupInternal(
        apiKey: String,
        activity: Activity?,
        isRecordingEnabled: Boolean,
        maximumVideoFps: Int?,
        @RenderingMode renderingMode: String?,
        @RenderingModeOption renderingModeOption: String?
    ) {
        // Setup runs at most once. Repeat calls and empty keys do nothing. setupDone is set only
        // at the end, so if any step throws, a later call runs setup again.
        if (!setupDone && isValidApiKey(apiKey)) {
            FileUtils.initialize()
            SdkState.setMetadata(MetadataUtil.readMetadata())
            // Update recording flags
            updateRecordingFlags(isRecordingEnabled, isCrossPlatformEngine())

            // maximumVideoFps may be null, and it is passed through unchanged.
            DisplayConfig.setMaxSize(maximumVideoFps)

            // Update rendering method, based on Rendering Mode
            setRenderingMethod(renderingMode, renderingModeOption)
            // The crash, ANR and connection handlers start before screen lifecycle tracking, and
            // all of them start before the api key is stored.
            crashTrackingHandler.start()
            anrTrackingHandler.start()
            connectionTrackingHandler.start()
            // Start tracking of screen lifecycle, falling back to the current activity
            val currentActivity = activity ?: ActivityFinder.getActivity()
            if (currentActivity != null) {
                screenLifecycleHandler.startWithActivity(currentActivity)
            } else {
                screenLifecycleHandler.start()
            }

            // Store the api key
            configureSdk(apiKey)

            // SmartlookCore setup is done
            setupDone = true
        }
    }

    /**
     * Passes [view] to the session handler to be masked
     */
    fun maskView(view: View) {
        sessionHandler.maskView(view)
    }

    /**
     * Sets masked color for views
     */
    fun setMaskColor(@ColorInt color: Int) {
        VideoSequenceFactory.setOverlayColor(color)
    }

    /**
     * Parses [properties] as JSON and passes it to [trackEventObject]; invalid JSON is ignored.
     */
    fun trackEventJson(eventName: String, properties: String?) {
        if (isInitialized()) {
            try {
                // A null properties string throws inside the try. That exception, and malformed
                // JSON, are caught, so no event is recorded.
                trackEventObject(eventName, JSONObject(properties!!))
            } catch (e: Exception) {
                return
            }
        }
    }

    fun trackEventObject(eventName: String, properties: JSONObject?) {
        // The comparison has to use the stored values before they are overwritten just below.
        val eventChanged = isEventChanged(
            eventName,
            properties,
            SdkState.getSessionCustomUserId(),
            SdkState.getSessionCustomUserProps()
        )
        SdkState.setSessionCustomUserId(eventName)
        // A null properties value is stored as null, so a repeat call with null is unchanged.
        SdkState.setSessionCustomUserProps(properties?.toString())


        // track event only when enabled
        if (eventName.isNotEmpty() && isInitialized()) {
            val analyticsConfig = SdkState.getConsent()
            // When the api flag is on, the method returns after syncing and skips the session-flag
            // check below. An empty name or missing setup skips this branch entirely.
            if (analyticsConfig?.api == true) {
                if (eventChanged) {
                    SdkState.setIdentifyAlreadyDone(false)
                }
                ServiceLocator.apiClient().syncNewSession()
                return
            }
        }

        // The flag is cleared when the event changed or when no session flag is stored yet.
        if (eventChanged || !SdkState.isIdentifyAlreadyDone()) {
            SdkState.setIdentifyAlreadyDone(false)
        }
    }

    private fun isEventChanged(eventName: String, properties: JSONObject?, persistedEventName: String?, persistedEventProperties: String?): Boolean {
        // This counts as changed when there is no stored name, when the name differs, or when the
        // property text differs. For example, "buy" with {"a":1} after a stored "buy" and
        // "{"a":1}" is unchanged, while {"a":2} is changed.
        return persistedEventName == null ||
                persistedEventName != eventName ||
                properties != null && (persistedEventProperties == null || persistedEventProperties != properties.toString()) ||
                properties == null && persistedEventProperties != null
    }

    /**
     * Passes the event with specified [eventName] and [properties] to the tracker.
     */
    fun sendEventBundle(eventName: String, properties: Bundle?) {
        if (isInitialized()) {
            tracker.trackEvent(eventName, properties)
        }
    }

    /**
     * Passes a view change to the session handler.
     */
    fun trackViewChange(screenName: String, @ViewType viewName: String, @ViewState stateName: String) {
        sessionHandler.trackViewChange(screenName, viewName, stateName)
    }

    /**
     * Sends the custom event with the specified [customEventName] as a type.
     *
     * This method has to receive JSON in form of String; invalid JSON is ignored.
     *
     * @param properties JSON properties in String form that should have Object type
     */
    fun trackEventWithProperties(customEventName: String, properties: String) {
        if (isInitialized()) {
            try {
                // The properties string must parse as a JSON object. A parse failure drops the
                // event without logging.
                tracker.trackEvent(customEventName, JSONObject(properties))
            } catch (e: Exception) {
                return
            }
        }
    }

    /**
     * Ends the event with the specified [customEventName].
     *
     * This method has to receive JSON in form of String; invalid JSON is ignored.
     *
     * @param properties JSON properties in String form that should have Object type
     */
    fun trackEventWithPayload(customEventName: String, properties: String) {
        if (isInitialized()) {
            try {
                tracker.stopTimedEvent(customEventName, JSONObject(properties))
            } catch (e: Exception) {
                return
            }
        }
    }

    /**
     * Sets current type of event tracking to one of the pre-defined values.
     *
     * @param eventTrackingModeString one of "no_tracking", "full_tracking" or "ignore_user_interaction"
     *
     */
    fun setEventTrackingMode(@EventTrackingMode eventTrackingModeString: String) {
        // Only these three exact strings are accepted. Any other value, including different
        // casing, is logged and leaves both the stored mode and the session unchanged.
        if (eventTrackingModeString == "no_tracking"
            || eventTrackingModeString == "full_tracking"
            || eventTrackingModeString == "ignore_user_interaction"
        ) {
            SdkState.setEventTrackingMode(eventTrackingModeString)
            val trackedEvent = TrackedEvent(eventTrackingModeString)
            sessionHandler.handleTrackedEvent(trackedEvent)
        } else {
            Logger.log(0, "Smartlook", "Invalid event tracking mode: $eventTrackingModeString!")
        }
    }

    /**
     * Returns the tracker's value for [keyName].
     */
    fun getEventValue(keyName: String): String? {
        // Before setup this returns null without asking the tracker.
        return if (isInitialized()) tracker.startTimedEvent(keyName) else null
    }

    /**
     * Sends the event [eventName] with a single [key] and [data] property.
     */
    fun sendEventProperty(eventName: String, key: String, data: String) {
        val property = JSONObject()
        property.put(key, data)
        sendEventObject(eventName, property)
    }

    /**
     * Sends eventName with properties
     */
    fun sendEventObject(customEventName: String, properties: JSONObject) {
        if (isInitialized()) {
            tracker.trackEvent(customEventName, properties)
        }
    }

    /**
     * Starts event with properties given as JSON string; invalid JSON returns null
     */
    fun getEventValueFromJson(eventName: String, properties: String): String? {
        if (isInitialized()) {
            try {
                // The string must parse as a JSON object. Otherwise this falls through and returns
                // null, just as it does before setup.
                return tracker.startTimedEvent(eventName, JSONObject(properties))
            } catch (e: Exception) {
            }
        }
        return null
    }

    /**
     * Starts event matching given [eventName]
     */
    fun startEvent(eventName: String) {
        if (isInitialized()) {
            tracker.startTimedEvent(eventName)
        }
    }

    /**
     * Starts event with properties attached as Bundle object.
     */
    fun startEventWithBundle(customEventName: String, properties: Bundle?): String? {
        // Returns null before setup. Otherwise it returns whatever the tracker gives for the
        // started event.
        return if (isInitialized()) tracker.startTimedEvent(customEventName, properties) else null
    }

    /**
     * Starts event with JSONObject as properties
     */
    fun startEventObject(customEventName: String, properties: JSONObject): String? {
        return if (isInitialized()) tracker.startTimedEvent(customEventName, properties) else null
    }

    /**
     * Ends event with properties attached as Bundle object.
     */
    fun endEventWithBundle(key: String, properties: Bundle?) {
        if (isInitialized()) {
            tracker.stopTimedEvent(key, properties)
        }
    }

    /**
     * Ends event with a JSONObject as your properties.
     */
    fun endEventObject(customEventName: String, properties: JSONObject) {
        if (isInitialized()) {
            tracker.stopTimedEvent(customEventName, properties)
        }
    }

    /**
     * Ends event with given property
     */
    fun endEventProperty(eventName: String, key: String, value: String) {
        if (isInitialized()) {
            val properties = JSONObject().apply {
                put(key, value)
            }
            tracker.stopTimedEvent(eventName, properties)
        }
    }

    /**
     * Starts event with a single [key] and [value] property
     */
    fun startEventProperty(eventName: String, key: String, value: String): String? {
        if (isInitialized()) {
            val properties = JSONObject().apply {
                put(key, value)
            }
            return tracker.startTimedEvent(eventName, properties)
        }
        return null
    }

    /**
     * Track event with properties attached as Bundle object.
     */
    fun trackEventBundle(customEventName: String, properties: Bundle?) {
        // The Bundle is converted to JSON before the change check, so trackEventObject compares
        // its text form.
        trackEventObject(customEventName, JsonListWriter.fromBundle(properties))
    }

    /**
     * Updates event with JSONObject as your properties.
     */
    fun trackEventWithObject(customEventName: String, id: String, properties: JSONObject) {
        if (isInitialized()) {
            tracker.cancelTimedEvent(customEventName, id, properties)
        }
    }

    /**
     * Updates event with properties given as JSON string; invalid JSON is ignored.
     */
    fun trackEventWithJson(customEventName: String, id: String, properties: String) {
        if (isInitialized()) {
            try {
                tracker.cancelTimedEvent(customEventName, id, JSONObject(properties))
            } catch (e: Exception) {
                // no op
            }
        }
    }

    /**
     * Updates event with given property
     */
    fun trackEventProperty(eventId: String, key: String, property: String, value: String) {
        if (isInitialized()) {
            val propertyJson = JSONObject().apply {
                put(property, value)
            }
            tracker.cancelTimedEvent(eventId, key, propertyJson)
        }
    }

    fun trackEventValue(eventId: String, key: String) {
        if (isInitialized()) {
            tracker.cancelTimedEvent(eventId, key)
        }
    }

    /**
     * Updates event [eventId] with [key] and [bundle]
     */
    fun trackEventWithBundle(eventId: String, key: String, bundle: Bundle?) {
        if (isInitialized()) {
            tracker.cancelTimedEvent(eventId, key, bundle)
        }
    }

    /**
     * Used to check api key
     *
     * @param apiKey String
     *
     * @return boolean. Return true if apiKey is valid false otherwise
     */
    fun isValidApiKey(apiKey: String): Boolean {
        // An empty key is logged and rejected. TextUtils.isEmpty is true for "" only, so a
        // whitespace-only key passes.
        return TextUtils.isEmpty(apiKey).not().also {
            if (!it) {
                Logger.log(0,
                    "Smartlook",
                    "Smartlook api key cannot be empty!")
            }
        }
    }

    /**
     * Checks if SmartlookCore is initialized
     *
     * @return True is SmartlookCore is initialized, false otherwise
     */
    fun isInitialized(): Boolean {
        // This logs on every call made before setup, so each guarded public method adds one log
        // line.
        if (!setupDone) {
            Logger.log(0,
                "Smartlook",
                "Smartlook setup failed! Did you call setup() with correct Smartlook api key? ")
        }
        return setupDone
    }

    /**
     * Flushes tracked events
     */
    fun flushEvents() {
        if (isInitialized()) {
            tracker.flush(false, false, "")
        }
    }

    fun setEnabledFlag(enabled: Boolean) {
        if (isInitialized()) {
            SdkState.setCrashlyticsEnabled(enabled)
        }
    }

    fun trackSessionObject(properties: JSONObject, override: Boolean) {
        if (isInitialized()) {
            tracker.updateProperties(properties, override)
        }
    }

    fun trackSessionBundle(properties: Bundle, override: Boolean) {
        if (isInitialized()) {
            // The Bundle is converted to JSON first, so session properties take the same path as
            // trackSessionObject.
            tracker.updateProperties(JsonListWriter.fromBundle(properties), override)
        }
    }

    fun trackSessionJson(properties: String, override: Boolean) {
        if (isInitialized()) {
            try {
                tracker.updateProperties(JSONObject(properties), override)
            } catch (e: Exception) {
                // no op
            }
        }
    }

    fun trackSessionProperty(key: String, value: String, override: Boolean) {
        if (isInitialized()) {
            val properties = JSONObject().apply {
                put(key, value)
            }
            tracker.updateProperties(properties, override)
        }
    }

    /**
     * Calls [unmaskView] for each of [views]
     */
    fun unmaskViews(views: List<View>) {
        for (view in views) unmaskView(view)
    }

    /**
     * Passes [view] to the session handler to be unmasked
     */
    fun unmaskView(view: View) {
        sessionHandler.unmaskView(view)
    }

    /**
     * Calls [ignoreActivity] for each entry of [activitiesList]
     */
    fun ignoreActivitiesList(activitiesList: List<Class<*>>) {
        for (activity in activitiesList) ignoreActivity(activity)
    }

    /**
     * Passes [activityCls] to the session handler to be ignored
     */
    fun ignoreActivity(activityCls: Class<*>) {
        sessionHandler.ignoreActivity(activityCls)
    }

    /**
     * Calls [ignoreView] for each of [views]
     */
    fun ignoreViews(views: List<View>) {
        for (view in views) ignoreView(view)
    }

    /**
     * Calls [maskView] for each of [views]
     */
    fun maskViews(views: List<View>) {
        for (view in views) maskView(view)
    }

    /**
     * Calls [trackViewVisible] for each of [views]
     */
    fun trackViewsVisible(views: List<View>) {
        for (view in views) trackViewVisible(view)
    }

    fun setLogListener(logCallback: LogListener) {
        Logger.setListener(logCallback)
    }

    private fun updateRecordingFlags(isRecordingEnabled: Boolean, isCrossPlatformSdk: Boolean) {
        SdkState.setRecordingFlag(isRecordingEnabled)
        // The cross-platform flag is true when either input is true. Since isCrossPlatformEngine
        // returns true, it always ends up true here.
        SdkState.setCrossPlatformFlag(isCrossPlatformSdk.or(isRecordingEnabled))
    }

    private fun configureSdk(apiKey: String) {
        if (apiKey.startsWith("beta_")) {
            BetaSettings.betaConfig = BetaConfig(1)
            // replace removes every occurrence, so "beta_abc" is stored as "abc" and
            // "beta_x_beta_y" as "x_y".
            SdkState.setSettingKey(apiKey.replace("beta_", ""))
        } else {
            SdkState.setSettingKey(apiKey)
        }
    }

    fun setRenderingMethod(@RenderingMode renderingMode: String?, @RenderingModeOption renderingModeOption: String?) {
        var sessionRenderingMode: String? = null
        // The engine is fixed to "unity" here, so wireframe is always refused
        if (renderingMode == "wireframe" && "unity" != "nativeapp" && "unity" != "react" && "unity" != "reactLite") {
            Logger.log(0,
                "Smartlook",
                "setRenderingMethod(): Wireframe rendering mode only allowed on Native and React!")
            return
        }

        val setupConfig = SdkState.getOptions()
        // This check applies only when a setup config is stored. With no config, wireframe passes.
        if (setupConfig?.canSwitchRenderingMode == false && renderingMode == "wireframe") {
            Logger.log(0,
                "Smartlook",
                "setRenderingMethod(): Only POWER users can change rendering mode!")
            return
        }

        when (renderingMode) {
            // No mode given: the stored mode stays and no session event is sent.
            null -> return
            "wireframe" -> {
                // A null option defaults to "wireframe". Any other unknown option is logged and
                // leaves the mode null.
                sessionRenderingMode = when (renderingModeOption ?: "wireframe") {
                    "blueprint" -> "blueprint"
                    "wireframe" -> "wireframe"
                    "icon_blueprint" -> "icon_blueprint"
                    else -> {
                        Logger.log(
                            0,
                            "Smartlook",
                            "setRenderingMethod(): You have entered invalid rendering method!"
                        )
                        null
                    }
                }
            }
            "native", "no_rendering" -> sessionRenderingMode =
                if (renderingModeOption == null) renderingMode else null.also {
                    Logger.log(
                        0,
                        "Smartlook",
                        "setRenderingMethod(): Invalid combination of renderingMode and renderingModeOption!"
                    )
                }
            else -> Logger.log(
                0,
                "Smartlook",
                "setRenderingMethod(): You have entered invalid rendering method!"
            )
        }

        // A session event is still sent after invalid input: the null mode clears the local mode,
        // so the event carries the server's mode or "native". Only the early returns above skip
        // it.
        beginSession(sessionRenderingMode)
    }

    fun setRecordingFlag(isRecordingEnabled: Boolean) {
        this.isRecordingEnabled = isRecordingEnabled
    }

    fun isSetupDone(): Boolean {
        return setupDone
    }

    fun setSetupDone(isSetupDone: Boolean) {
        // Writing this directly bypasses setupInternal, so isInitialized reports the new value
        // even though no handlers were started.
        this.setupDone = isSetupDone
    }

}
