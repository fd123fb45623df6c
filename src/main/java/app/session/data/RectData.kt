/*
 * Stores a rectangle as origin plus size, converting to and from Android's edge-based Rect and to
 * and from JSON keyed x, y, w and h; because the fields are mutable, the copy constructor gives a
 * separate instance.
 */
package app.session.data

import android.graphics.Rect
import app.json.JsonDeserializer
import app.json.JsonSerializable
import app.screen.JsonListWriter
import org.json.JSONObject

data class RectData(var x: Int=0, var y: Int=0, var width: Int=0, var height: Int=0):
    JsonSerializable {

    constructor(other: RectData) : this(other.x, other.y, other.width, other.height)

    /**
     * Edges become size, so Rect(10, 20, 50, 80) gives x=10, y=20, width=40, height=60.
     */
    constructor(rect: Rect) : this(rect.left, rect.top, rect.right - rect.left, rect.bottom - rect.top)

    fun getRectangle() = Rect(x, y, width + x, height + y)

    companion object: JsonDeserializer<RectData?> {
        override fun fromJson(json: JSONObject): RectData = RectData(
            json.getInt("x"),
            json.getInt("y"),
            json.getInt("w"),
            json.getInt("h")
        )
    }

    override fun toString(): String {
        return JsonListWriter.toJsonString(toJson())?: "undefined"
    }

    override fun toJson() = JSONObject().apply {
        put("x", x)
        put("y", y)
        put("w", width)
        put("h", height)
    }
}
