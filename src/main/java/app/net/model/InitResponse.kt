/*
 * Reads and writes the init reply: sid, rid and playUrl, each optional, plus the ok flag. toJson
 * writes the same four keys that fromJson reads, so a round trip keeps them.
 */
package app.net.model

import app.json.JsonDeserializer
import app.json.JsonName
import app.json.JsonSerializable
import org.json.JSONObject

data class InitResponse(
    var sid: String?,
    var rid: String?,
    var playUrl: String?
) : BaseResponse(), JsonSerializable {

    override fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("ok", ok)
        json.put("sid", sid)
        json.put("rid", rid)
        json.put("playUrl", playUrl)
        return json
    }

    companion object : JsonDeserializer<InitResponse> {

        /**
         * Names the four keys that toJson writes, each paired with true.
         */
        val CONSISTENCY_LIST: List<JsonName> = listOf(
            JsonName("ok", true),
            JsonName("sid", true),
            JsonName("rid", true),
            JsonName("playUrl", true)
        )

        override fun fromJson(json: JSONObject): InitResponse {
            val initResponse = InitResponse(
                sid = json.optString("sid", null),
                rid = json.optString("rid", null),
                playUrl = json.optString("playUrl", null)
            )
            // A missing ok reads as false instead of throwing, unlike GeneralResponse.
            initResponse.ok = json.optBoolean("ok", false)
            return initResponse
        }
    }
}
