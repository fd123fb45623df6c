/*
 * Keeps SDK flags, timestamps, server responses and model objects in one private SharedPreferences
 * file, with every public getter and setter delegating to the private typed read and write helpers
 * at the bottom. isConsistent checks the stored model JSON against each model's expected field
 * names, and shouldRecheckConsistency decides when that check must run again. Nullable numeric
 * getters treat -1 as absent, so storing -1 reads back as null. Writes use apply, so each value is
 * visible in memory at once while the disk write happens in the background, and separate setter
 * calls are never grouped into one edit.
 */
package app.screen

import android.content.Context
import android.content.SharedPreferences
import app.capture.overlay2.CaptureSize
import app.json.JsonSerializer
import app.json.JsonName
import app.json.JsonNameValidator
import app.net.model.CheckResponse
import app.net.model.InitResponse
import app.screen.FileUtils.FolderSize
import com.smartlook.sdk.smartlook.analytics.event.annotations.EventTrackingMode

/**
 * SDK settings persisted in SharedPreferences.
 *
 * Model objects are stored as JSON strings, one SharedPreferences key per object.
 * Simple values (Strings, Booleans, numerics) have dedicated getters/setters.
 */
object SdkState {

    /**
     * setReferrer raises this flag together with a new value and source; within this object, only
     * clearAll or setReferrerUpdateForced(false) lowers it.
     */
    fun isReferrerUpdateForced(): Boolean =
        readBoolean("REFERRER_UPDATE_FORCE")

    fun setReferrerUpdateForced(value: Boolean) =
        putBoolean("REFERRER_UPDATE_FORCE", value)

    /**
     * setOptions writes this from each server options object. A null value removes the key, so
     * getInternalRenderingMode falls through to "native" when no local mode is set either.
     */
    fun setServerInternalRenderingMode(value: String?) =
        putString("SERVER_INTERNAL_RENDERING_MODE", value)

    // A locally set mode wins over the one received from the server.
    @JvmStatic
    fun getInternalRenderingMode(): String =
        readStringOrNull("INTERNAL_RENDERING_MODE")
            ?: readStringOrNull("SERVER_INTERNAL_RENDERING_MODE")
            ?: "native"

    /**
     * Passing null removes the local override, which makes the server mode visible again if one is
     * stored.
     */
    fun setInternalRenderingMode(value: String?) =
        putString("INTERNAL_RENDERING_MODE", value)
    @JvmStatic
    fun isSdkExperimental(): Boolean = readBoolean("SDK_EXPERIMENTAL")

    fun setSdkExperimental(value: Boolean) = putBoolean("SDK_EXPERIMENTAL", value)

    /**
     * Each stored JSON string is validated against its model's field list in the order written,
     * and the first failing key ends the check with false. A key that was never written is passed
     * to the validator as an empty string.
     */
    fun isConsistent(): Boolean =
        isKeyConsistent("FOLDER_SIZE", FolderSize.consistencyList()) &&
                isKeyConsistent("SDK_VIDEO_SIZE", CaptureSize.jsonFields) &&
                isKeyConsistent("SDK_INIT_RESPONSE", InitResponse.CONSISTENCY_LIST) &&
                isKeyConsistent("SDK_ANALYTICS_SETTINGS", CheckResponse.AnalyticsSettings.CONSISTENCY_LIST) &&
                isKeyConsistent("SDK_RECORDING_SETTINGS", CheckResponse.RecordingSettings.CONSISTENCY_LIST) &&
                isKeyConsistent("SDK_OPTIONS", CheckResponse.SDKOptions.CONSISTENCY_LIST) &&
                isKeyConsistent("SDK_CONSENT", CheckResponse.Consent.CONSISTENCY_LIST)

    /**
     * Pairs with shouldRecheckConsistency, which keeps returning true until this flag is set and
     * the stored SDK version equals the running one.
     */
    fun markConsistencyChecked() =
        putBoolean("CONSISTENCY_CHECKED", true)

    fun isConsistencyChecked(): Boolean =
        readBoolean("CONSISTENCY_CHECKED")

    @JvmStatic
    fun isGlSurfaceCaptureEnabled(): Boolean = readBoolean("GL_SURFACE_CAPTURE")

    fun setGlSurfaceCapture(value: Boolean) = putBoolean("GL_SURFACE_CAPTURE", value)

    /**
     * Returns 2 when no frame rate has been stored, not the -1 default of readInt.
     */
    @JvmStatic
    fun getSdkFrameRate(): Int = readInt("SDK_FRAME_RATE", 2)

    @JvmStatic
    fun setSdkFrameRate(value: Int) = putInt("SDK_FRAME_RATE", value)

    @EventTrackingMode
    @JvmStatic
    fun getEventTrackingMode(): String = readStringOrNull("EVENT_TRACKING_MODE") ?: "full_tracking"

    fun setEventTrackingMode(@EventTrackingMode mode: String) =
        putString("EVENT_TRACKING_MODE", mode)

    /**
     * As with the other nullable Long getters, this returns null both when the key is missing and
     * when -1 was stored.
     */
    fun getApplicationStartTimestamp(): Long? =
        readLongOrNull("APPLICATION_START_TIMESTAMP")

    fun setApplicationStartTimestamp(value: Long) =
        putLong("APPLICATION_START_TIMESTAMP", value)

    fun getApplicationDurationInBackground(): Long? =
        readLongOrNull("APPLICATION_DURATION_IN_BACKGROUND")

    fun setApplicationDurationInBackground(value: Long) =
        putLong("APPLICATION_DURATION_IN_BACKGROUND", value)

    fun getPausedAt(): Long? =
        readLongOrNull("APPLICATION_PAUSED_AT")

    fun setPausedAt(value: Long) =
        putLong("APPLICATION_PAUSED_AT", value)

    /**
     * Removes the key outright, so getPausedAt returns null afterwards.
     */
    fun clearPause() =
        clearKeys("APPLICATION_PAUSED_AT")

    fun isRecordingFlag(): Boolean =
        readBoolean("RECORDING_FLAG")

    fun setRecordingFlag(value: Boolean) =
        putBoolean("RECORDING_FLAG", value)

    fun isCrossPlatformFlag(): Boolean =
        readBoolean("CROSS_PLATFORM_FLAG")

    fun setCrossPlatformFlag(value: Boolean) =
        putBoolean("CROSS_PLATFORM_FLAG", value)

    fun getMetadata(): String? =
        readStringOrNull("SDK_METADATA")

    fun setMetadata(value: String?) =
        putString("SDK_METADATA", value)

    fun getLastKnownSdkVersion(): String? =
        readStringOrNull("LAST_KNOWN_SDK_VERSION")

    fun setLastKnownSdkVersion(value: String) =
        putString("LAST_KNOWN_SDK_VERSION", value)

    /**
     * Example: a running version "X" with a stored "X" and the checked flag set yields false. On a
     * first run the stored version is null, so this yields true even if the flag were set.
     */
    fun shouldRecheckConsistency(): Boolean =
        MetadataUtil.getSdkVersion() != getLastKnownSdkVersion() || !isConsistencyChecked()

    fun isCrashlyticsEnabled(): Boolean =
        readBoolean("CRASHLYTICS_ENABLED")

    fun setCrashlyticsEnabled(value: Boolean) =
        putBoolean("CRASHLYTICS_ENABLED", value)

    fun isSdkSettingEnabled(): Boolean =
        readBoolean("SDK_SETTING_ENABLED")

    fun getSdkSettingVid(): String? =
        readStringOrNull("SDK_SETTING_VID")

    fun isEndpointScreensEnabled(): Boolean =
        readBoolean("ENDPOINT_SCREENS_ENABLED")

    fun setEndpointScreensEnabled(value: Boolean) =
        putBoolean("ENDPOINT_SCREENS_ENABLED", value)

    fun getSettingKey(): String =
        readString("SDK_SETTING_KEY")

    fun setSettingKey(value: String) =
        putString("SDK_SETTING_KEY", value)

    fun setIdentifyAlreadyDone(value: Boolean) =
        putBoolean("IDENTIFY_ALREADY_DONE", value)

    fun isIdentifyAlreadyDone(): Boolean =
        readBoolean("IDENTIFY_ALREADY_DONE")

    fun setIdentifySent(value: Boolean) =
        putBoolean("IDENTIFY_SENT", value)

    fun isIdentifySent(): Boolean =
        readBoolean("IDENTIFY_SENT")

    fun getSessionCustomUserId(): String? =
        readStringOrNull("SESSION_CUSTOM_USER_ID")

    fun setSessionCustomUserId(value: String) =
        putString("SESSION_CUSTOM_USER_ID", value)

    fun getSessionCustomUserProps(): String? =
        readStringOrNull("SESSION_CUSTOM_USER_PROPS")

    fun setSessionCustomUserProps(value: String?) =
        putString("SESSION_CUSTOM_USER_PROPS", value)

    fun getGlobalImmutableProps(): String? =
        readStringOrNull("ANALYTICS_GLOBAL_IMMUTABLE_PROPS")

    fun setGlobalImmutableProps(value: String) =
        putString("ANALYTICS_GLOBAL_IMMUTABLE_PROPS", value)

    fun getGlobalProps(): String? =
        readStringOrNull("ANALYTICS_GLOBAL_PROPS")

    fun setGlobalProps(value: String) =
        putString("ANALYTICS_GLOBAL_PROPS", value)

    fun getFolderSize(): FolderSize? =
        getJson("FOLDER_SIZE", FolderSize::class.java)

    fun setFolderSize(value: FolderSize) =
        putJson(value, "FOLDER_SIZE")

    fun getReferrerSource(): String? =
        readStringOrNull("REFERRER_SOURCE")

    fun setReferrerSource(value: String) =
        putString("REFERRER_SOURCE", value)

    fun getReferrerValue(): String? =
        readStringOrNull("REFERRER_VALUE")

    fun setReferrerValue(value: String) =
        putString("REFERRER_VALUE", value)

    /**
     * These are three separate apply calls, not one edit: the forced flag is written first, then
     * the value, then the source.
     */
    @JvmStatic
    fun setReferrer(value: String, source: String) {
        setReferrerUpdateForced(true)
        setReferrerValue(value)
        setReferrerSource(source)
    }

    @JvmStatic
    fun getSdkVideoSize(): CaptureSize? =
        getJson("SDK_VIDEO_SIZE", CaptureSize::class.java)

    fun setSdkVideoSize(value: CaptureSize) =
        putJson(value, "SDK_VIDEO_SIZE")

    @JvmStatic
    fun getSdkInitResponse(): InitResponse? =
        getJson("SDK_INIT_RESPONSE", InitResponse::class.java)

    @JvmStatic
    fun setSdkInitResponse(value: InitResponse) =
        putJson(value, "SDK_INIT_RESPONSE")

    fun getRecordingSettings(): CheckResponse.RecordingSettings? =
        getJson("SDK_RECORDING_SETTINGS", CheckResponse.RecordingSettings::class.java)

    /**
     * A null argument leaves the previously stored settings untouched instead of clearing them.
     * The ?: Unit only gives the expression a Unit result.
     */
    private fun setRecordingSettings(value: CheckResponse.RecordingSettings?) =
        value?.let { putJson(it, "SDK_RECORDING_SETTINGS") } ?: Unit

    fun getAnalyticsSettings(): CheckResponse.AnalyticsSettings? =
        getJson("SDK_ANALYTICS_SETTINGS", CheckResponse.AnalyticsSettings::class.java)

    fun setAnalyticsSettings(value: CheckResponse.AnalyticsSettings?) =
        value?.let { putJson(it, "SDK_ANALYTICS_SETTINGS") } ?: Unit

    fun getOptions(): CheckResponse.SDKOptions? =
        getJson("SDK_OPTIONS", CheckResponse.SDKOptions::class.java)

    /**
     * Besides storing the JSON, copies the options' rendering mode into the server mode key, which
     * getInternalRenderingMode consults after any local override.
     */
    fun setOptions(value: CheckResponse.SDKOptions?) =
        value?.let {
            putJson(it, "SDK_OPTIONS")
            setServerInternalRenderingMode(it.mobileRenderingMode)
        } ?: Unit

    fun getConsent(): CheckResponse.Consent? =
        getJson("SDK_CONSENT", CheckResponse.Consent::class.java)

    fun setConsent(value: CheckResponse.Consent) =
        putJson(value, "SDK_CONSENT")

    /**
     * The enabled flag is always overwritten with response.ok. A null vid, analytics, recording or
     * options field keeps whatever was stored before, because vid is written only when present and
     * those setters skip null.
     */
    fun saveCheckResponse(response: CheckResponse) {
        putBoolean("SDK_SETTING_ENABLED", response.ok)
        response.vid?.let { putString("SDK_SETTING_VID", it) }
        setAnalyticsSettings(response.analytics)
        setRecordingSettings(response.recording)
        setOptions(response.options)
        setConsent(response.consent)
    }

    /**
     * Reads the same key as getLastSettleTimestamp, so both always return the same value.
     */
    fun getApplicationEndTimestamp(): Long? =
        readLongOrNull("LAST_APPLICATION_SETTLE_TIMESTAMP")

    /**
     * A stored -1 reads back as null, the same result as a value that was never stored.
     */
    @JvmStatic
    fun getLastCheckFramerate(): Int? =
        readIntOrNull("LAST_CHECK_FRAMERATE")

    @JvmStatic
    fun setLastCheckFramerate(value: Int) =
        putInt("LAST_CHECK_FRAMERATE", value)

    @JvmStatic
    fun getLastCheckBitrate(): Int? =
        readIntOrNull("LAST_CHECK_BITRATE")

    @JvmStatic
    fun setLastCheckBitrate(value: Int) =
        putInt("LAST_CHECK_BITRATE", value)

    fun getLastSettleTimestamp(): Long? =
        readLongOrNull("LAST_APPLICATION_SETTLE_TIMESTAMP")

    fun setLastSettleTimestamp(value: Long) =
        putLong("LAST_APPLICATION_SETTLE_TIMESTAMP", value)

    /**
     * Writing -1 makes getLastSettleTimestamp and getApplicationEndTimestamp return null, because
     * -1 is the absence sentinel in readLongOrNull. resetSettleTimestamp does exactly the same.
     */
    fun clearSettleTimestamp() {
        putLong("LAST_APPLICATION_SETTLE_TIMESTAMP", -1L)
    }

    fun resetSettleTimestamp() {
        putLong("LAST_APPLICATION_SETTLE_TIMESTAMP", -1L)
    }

    /**
     * Erases every key in the file, including the consistency flag and the last known version, so
     * shouldRecheckConsistency returns true afterwards.
     */
    fun clearAll() {
        getPrefs().edit().clear().apply()
    }

    /**
     * Both keys are removed in a single editor commit.
     */
    fun clearGlobalProps() {
        clearKeys(
            "ANALYTICS_GLOBAL_PROPS",
            "ANALYTICS_GLOBAL_IMMUTABLE_PROPS"
        )
    }

    // ==================== Low-level typed accessors ====================

    private fun getPrefs(): SharedPreferences = AppContext.getApplicationContext().getSharedPreferences(
        "SMART_LOOK_SDK",
        Context.MODE_PRIVATE
    )

    private fun isKeyConsistent(key: String, list: List<JsonName>): Boolean =
        JsonNameValidator.validateKeys(getPrefs().getString(key, ""), list)

    /**
     * A missing key yields the literal "NOT_DEFINED" rather than null, which is what getSettingKey
     * returns before any key is saved.
     */
    private fun readString(key: String): String = getPrefs().getString(key, "NOT_DEFINED")!!
    private fun readStringOrNull(key: String): String? = getPrefs().getString(key, null)
    private fun readBoolean(key: String): Boolean = getPrefs().getBoolean(key, false)

    /**
     * The -1 default matches the sentinel that readIntOrNull treats as absent. getSdkFrameRate
     * passes its own default.
     */
    private fun readInt(key: String, default: Int = -1): Int = getPrefs().getInt(key, default)

    @Suppress("UNUSED")
    private fun readFloat(key: String): Float = getPrefs().getFloat(key, 0f)

    @Suppress("UNUSED")
    private fun readFloatOrNull(key: String): Float? =
        getPrefs().getFloat(key, 0f).takeIf { it != 0f }

    private fun readLong(key: String): Long = getPrefs().getLong(key, -1L)

    /**
     * A missing key and a stored -1 both give null, so a real value of -1 cannot be kept. For
     * example, after clearSettleTimestamp, getLastSettleTimestamp() returns null.
     */
    private fun readLongOrNull(key: String): Long? =
        getPrefs().getLong(key, -1L).takeIf { it != -1L }

    private fun readIntOrNull(key: String): Int? =
        getPrefs().getInt(key, -1).takeIf { it != -1 }

    /**
     * A null value removes the key, which is standard SharedPreferences behaviour. This is how
     * setMetadata(null) and setSessionCustomUserProps(null) clear their entries.
     */
    private fun putString(key: String, value: String?) =
        getPrefs().edit().putString(key, value).apply()
    /**
     * Like every put helper, this opens its own editor and applies it at once, so consecutive
     * calls are committed one by one.
     */
    private fun putBoolean(key: String, value: Boolean) =
        getPrefs().edit().putBoolean(key, value).apply()

    private fun putInt(key: String, value: Int) =
        getPrefs().edit().putInt(key, value).apply()

    private fun putFloat(key: String, value: Float) =
        getPrefs().edit().putFloat(key, value).apply()

    private fun putLong(key: String, value: Long) =
        getPrefs().edit().putLong(key, value).apply()

    /**
     * Serializes the value with the shared JsonSerializer instance and stores the result as a
     * plain string under the given key. It is public, so callers outside this object can persist
     * models under keys of their choosing.
     */
    fun putJson(value: Any, key: String) {
        getPrefs().edit().putString(key, JsonSerializer.getInstance().toJson(value)).apply()
    }

    /**
     * A missing key is passed to fromJson as an empty string, so the result in that case depends
     * on JsonSerializer. Nothing here catches parse failures.
     */
    fun <T> getJson(key: String, type: Class<T>): T? {
        val json = getPrefs().getString(key, "")
        return JsonSerializer.getInstance().fromJson<T>(json, type)
    }

    /**
     * Collects all removals in one editor and applies it once, so the listed keys disappear
     * together.
     */
    fun clearKeys(vararg keys: String) {
        val editor = getPrefs().edit()
        for (k in keys) editor.remove(k)
        editor.apply()
    }
}
