/*
 * Builds the JSON body of an update call from vid, sid and an optional referer value and source.
 */
package app.net.model

import app.json.JsonSerializable
import org.json.JSONException
import org.json.JSONObject

data class UpdateRequest(
    var vid: String,
    var sid: String,
    var refererValue: String?,
    var refererSource: String?
) : JsonSerializable {

    @Throws(JSONException::class)
    override fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("vid", vid)
        json.put("sid", sid)
        // A null referer field drops its key from the output.
        json.put("referer", refererValue)
        json.put("referer_source", refererSource)
        return json
    }
}
