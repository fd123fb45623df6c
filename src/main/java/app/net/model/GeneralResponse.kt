/*
 * Parses a reply holding an optional error and message, plus the ok flag kept on the base
 * response.
 */
package app.net.model

import app.json.JsonDeserializer
import org.json.JSONException
import org.json.JSONObject

data class GeneralResponse(
    val error: String?,
    val message: String?
) : BaseResponse() {

    companion object : JsonDeserializer<GeneralResponse> {

        @Throws(JSONException::class)
        override fun fromJson(json: JSONObject): GeneralResponse {
            val generalResponse = GeneralResponse(
                error = json.optString("error", null),
                message = json.optString("message", null)
            )
            // Unlike the optional fields, a missing or non-boolean ok throws JSONException.
            generalResponse.ok = json.getBoolean("ok")
            return generalResponse
        }
    }
}
