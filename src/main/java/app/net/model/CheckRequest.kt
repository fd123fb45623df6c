/*
 * Builds the JSON body of a check call from the key, optional ids and user properties, plus
 * metadata, user agent and a fixed source tag.
 */
package app.net.model

import app.json.JsonSerializable
import app.screen.MetadataUtil
import org.json.JSONException
import org.json.JSONObject

data class CheckRequest(
    val apiKey: String,
    val vid: String?,
    val uid: String?,
    val userProps: String?
) : JsonSerializable {

    /**
     * Body properties like this one are left out of equals, hashCode and copy.
     */
    var userMetadata: UserMetadata = UserMetadata()
    var userAgent = MetadataUtil.userAgent()
    val source: String = "mobile"

    @Throws(JSONException::class)
    override fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("key", apiKey)
        json.put("vid", vid)
        json.put("uid", uid)
        json.put("user_props", userProps)
        json.put("props", userMetadata.toJson())
        json.put("userAgent", userAgent)
        json.put("source", source)
        return json
    }
}
