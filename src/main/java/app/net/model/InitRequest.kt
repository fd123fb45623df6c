/*
 * Builds the JSON body of an init call from the caller's key, vid and optional writer host. It
 * adds the source, SDK version, user agent and screen size, all read once when the object is made.
 */
package app.net.model

import app.json.JsonSerializable
import app.screen.MetadataUtil
import app.screen.ScreenInfo
import org.json.JSONException
import org.json.JSONObject

data class InitRequest(
    private val apiKey: String,
    private val vid: String,
    private val writerHost: String?
) : JsonSerializable {

    private val source: String = "mobile"
    private val version = MetadataUtil.getSdkVersion()
    private val userAgent: String = MetadataUtil.userAgent()
    /**
     * Taken from the fallback screen size and converted to Int at construction, not when toJson
     * runs.
     */
    private val deviceWidth: Int = ScreenInfo.fallbackWidth.toInt()
    private val deviceHeight: Int = ScreenInfo.fallbackHeight.toInt()

    @Throws(JSONException::class)
    override fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("key", apiKey)
        json.put("vid", vid)
        json.put("writerHost", writerHost)
        json.put("source", source)
        json.put("version", version)
        json.put("userAgent", userAgent)
        json.put("deviceWidth", deviceWidth)
        json.put("deviceHeight", deviceHeight)
        return json
    }
}
