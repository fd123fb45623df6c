/*
 * Holds a width and height that compare and hash by value, write themselves to a JSON object under
 * "width" and "height", and are rebuilt from such an object by the companion parser.
 */
package app.capture.overlay2

import app.json.JsonDeserializer
import app.json.JsonName
import app.json.JsonSerializable
import org.json.JSONObject

data class CaptureSize(var width: Int, var height: Int) : JsonSerializable {
    override fun equals(other: Any?): Boolean {
        return if (other != null && other is CaptureSize
        ) width == other.width && height == other.height else false
    }

    override fun hashCode(): Int {
        var result = width
        // Combines as 31 * width + height, so equal sizes hash alike; for example 2 x 3 hashes to
        // 65.
        result = 31 * result + height
        return result
    }

    override fun toJson(): JSONObject {
        return JSONObject().apply {
            put("width", width)
            put("height", height)
        }
    }

    companion object VideoSizeParser : JsonDeserializer<CaptureSize?> {
        val jsonFields: List<JsonName> = listOf(
            JsonName("width", false),
            JsonName("height", false)
        )

        override fun fromJson(jsonObject: JSONObject): CaptureSize {
            // getInt throws a JSONException when either key is missing or its value can't be read
            // as an int.
            return CaptureSize(jsonObject.getInt("width"), jsonObject.getInt("height"))
        }
    }
}
