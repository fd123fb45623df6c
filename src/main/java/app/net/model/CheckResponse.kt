/*
 * Models the JSON reply of a check call and converts it both ways with org.json.
 * CheckResponseParser.fromJson reads the top-level object, hands each nested object to the parser
 * companion of the matching nested class, and then sets the inherited ok flag. toJson walks the
 * same tree back out through each class's own toJson. Recording and analytics blocks may be
 * absent, which turns the matching allowed flag off, while options and consent must be present.
 */
package app.net.model

import app.json.JsonDeserializer
import app.json.JsonName
import app.json.JsonSerializable
import org.json.JSONObject

/**
 * Because ok lives in BaseResponse and not in this constructor, the generated equals, hashCode and
 * copy ignore it.
 */
data class CheckResponse(
    val vid: String?,
    val recording: RecordingSettings?,
    val analytics: AnalyticsSettings?,
    val options: SDKOptions,
    val consent: Consent
) : BaseResponse(), JsonSerializable {

    /**
     * False when the analytics block was absent or its ok is false; for example, analytics
     * {"ok":true,"writerHost":"h"} gives true.
     */
    val isAnalyticsAllowed: Boolean
        get() = analytics?.ok ?: false

    val isRecordingAllowed: Boolean
        get() = recording?.ok ?: false

    /**
     * org.json's put with a null value removes the key, so a null vid, recording or analytics is
     * left out of the output rather than written as null.
     */
    override fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("ok", ok)
        json.put("vid", vid)
        json.put("recording", recording?.toJson())
        json.put("analytics", analytics?.toJson())
        json.put("options", options.toJson())
        json.put("consent", consent.toJson())
        return json
    }

    data class RecordingSettings(
        val ok: Boolean,
        val writerHost: String,
        val sensitive: Boolean?
    ) : JsonSerializable {
        override fun toJson(): JSONObject {
            val json = JSONObject()
            json.put("ok", ok)
            json.put("writerHost", writerHost)
            // A null sensitive is written as false, so the key is always present; parsing it back
            // yields false, not null.
            json.put("sensitive", sensitive ?: false)
            return json
        }

        companion object RecordingSettingsParser : JsonDeserializer<RecordingSettings> {
            /**
             * Pairs each key that fromJson reads with a flag; here the single entry flagged true,
             * sensitive, is the one read with an opt getter.
             */
            val CONSISTENCY_LIST = listOf(
                JsonName("ok", false),
                JsonName("writerHost", false),
                JsonName("sensitive", true)
            )

            override fun fromJson(json: JSONObject): RecordingSettings {
                // getBoolean and getString throw JSONException when ok or writerHost is missing;
                // optBoolean gives false for a missing sensitive, so a parsed value is never null.
                return RecordingSettings(
                        ok = json.getBoolean("ok"),
                        writerHost = json.getString("writerHost"),
                        sensitive = json.optBoolean("sensitive")
                )
            }

        }
    }

    data class AnalyticsSettings(
        val ok: Boolean,
        val writerHost: String
    ) : JsonSerializable {
        override fun toJson(): JSONObject {
            val json = JSONObject()
            json.put("ok", ok)
            json.put("writerHost", writerHost)
            return json
        }

        companion object AnalyticsSettingsParser : JsonDeserializer<AnalyticsSettings> {
            val CONSISTENCY_LIST = listOf(
                JsonName("ok", false),
                JsonName("writerHost", false)
            )

            /**
             * Both keys are required; a missing one throws JSONException and aborts the whole
             * CheckResponse parse.
             */
            override fun fromJson(json: JSONObject): AnalyticsSettings {
                return AnalyticsSettings(
                        ok = json.getBoolean("ok"),
                        writerHost = json.getString("writerHost")
                )
            }
        }
    }

    data class SDKOptions(
            val storeGroup: String,
            val mobileFramerate: Int,
            val mobileBitrate: Int,
            val mobileTargetHeight: Int,
            val maxRecordDuration: Int,
            val mobileData: Boolean,
            val recordNetwork: Boolean,
            val canSwitchRenderingMode: Boolean,
            val mobileRenderingMode: String?,
    ) : JsonSerializable {
        override fun toJson(): JSONObject {
            val json = JSONObject()
            json.put("storeGroup", storeGroup)
            json.put("mobileFramerate", mobileFramerate)
            json.put("mobileBitrate", mobileBitrate)
            json.put("mobileTargetHeight", mobileTargetHeight)
            json.put("maxRecordDuration", maxRecordDuration)
            json.put("mobileData", mobileData)
            json.put("recordNetwork", recordNetwork)
            json.put("canSwitchRenderingMode", canSwitchRenderingMode)
            // A null mode drops the key, and optMobileRenderingMode then reads it back as null, so
            // the round trip keeps null.
            json.put("mobileRenderingMode", mobileRenderingMode)
            return json
        }

        companion object SDKOptionsParser : JsonDeserializer<SDKOptions> {
            val CONSISTENCY_LIST = listOf(
                JsonName("storeGroup", false),
                JsonName("mobileFramerate", false),
                JsonName("mobileBitrate", false),
                JsonName("mobileTargetHeight", false),
                JsonName("maxRecordDuration", false),
                JsonName("mobileData", false),
                JsonName("recordNetwork", false),
                JsonName("canSwitchRenderingMode", true),
                JsonName("mobileRenderingMode", true)
            )

            // A literal "null" string is treated as a missing value.
            private fun JSONObject.optMobileRenderingMode(): String? {
                // The null fallback makes a missing key return null instead of the empty string
                // that optString gives by default.
                val mode = optString("mobileRenderingMode", null)
                if (mode == "null") {
                    return null
                }
                return mode
            }

            override fun fromJson(json: JSONObject): SDKOptions {
                // The get calls throw JSONException on a missing key; recordNetwork falls back to
                // false and canSwitchRenderingMode to true when absent.
                return  SDKOptions(
                        storeGroup = json.getString("storeGroup"),
                        mobileFramerate = json.getInt("mobileFramerate"),
                        mobileBitrate = json.getInt("mobileBitrate"),
                        mobileTargetHeight = json.getInt("mobileTargetHeight"),
                        maxRecordDuration = json.getInt("maxRecordDuration"),
                        mobileData = json.getBoolean("mobileData"),
                        recordNetwork = json.optBoolean("recordNetwork", false),
                        canSwitchRenderingMode = json.optBoolean("canSwitchRenderingMode", true),
                        mobileRenderingMode = json.optMobileRenderingMode()
                )
            }
        }
    }

    data class Consent(
            val ip: Boolean = false,
            val api: Boolean = false,
            val forms: Boolean = false
    ) : JsonSerializable {
        override fun toJson(): JSONObject {
            val json = JSONObject()
            json.put("ip", ip)
            json.put("api", api)
            json.put("forms", forms)
            return json
        }

        companion object ConsentParser : JsonDeserializer<Consent> {
            val CONSISTENCY_LIST = listOf(
                JsonName("ip", true),
                JsonName("api", true),
                JsonName("forms", true)
            )

            override fun fromJson(json: JSONObject): Consent {
                // Each flag missing from the object defaults to false, matching the constructor
                // defaults; only the consent object itself must exist.
                return Consent(
                    ip = json.optBoolean("ip", false),
                    api = json.optBoolean("api", false),
                    forms = json.optBoolean("forms", false)
                )
            }
        }
    }
    companion object CheckResponseParser : JsonDeserializer<CheckResponse> {
        override fun fromJson(json: JSONObject): CheckResponse {
            // recording and analytics may be absent and become null, while getJSONObject throws
            // JSONException if options or consent is missing, failing the whole parse.
            val recording = json.optJSONObject("recording")
            val analytics = json.optJSONObject("analytics")
            val options = json.getJSONObject("options")
            val consent = json.getJSONObject("consent")
            // ok belongs to BaseResponse rather than this constructor, so it is assigned after
            // construction inside also; a missing ok reads as false, which makes both settings
            // blocks the only source of the allowed flags.
            return CheckResponse(
                vid = json.optString("vid", null),
                recording = if (recording == null) null else RecordingSettings.fromJson(recording),
                analytics = if (analytics == null) null else AnalyticsSettings.fromJson(analytics),
                options = SDKOptions.fromJson(options),
                consent = Consent.fromJson(consent)
            ).also { it.ok =  json.optBoolean("ok", false) }
        }
    }
}
