package app.analytics.request

import app.json.JsonSerializable
import org.json.JSONObject

/** One network call of the app: what was asked and what came back. */
data class NetworkCall(val url: String, val method: String, val statusCode: Int) : JsonSerializable {
    /**
     * One key per property, under the property's own name.
     */
    override fun toJson(): JSONObject = JSONObject().put("url", url).put("method", method).put("statusCode", statusCode)
}
