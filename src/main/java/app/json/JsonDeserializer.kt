package app.json

import org.json.JSONException
import org.json.JSONObject

/**
 * Reads a model back from JSON.
 */
interface JsonDeserializer<T> {
    fun fromJson(json: JSONObject): T

    /**
     * Parses [json] and hands the object on; null or malformed text gives null.
     */
    fun fromJson(json: String?): T? {
        if (json == null) return null
        // A JSONException from fromJson(JSONObject), such as a missing key, also gives null.
        return try {
            fromJson(JSONObject(json))
        } catch (e: JSONException) {
            null
        }
    }
}
