/*
 * Pairs an integer point with a millisecond timestamp that defaults to the wall-clock time at
 * construction, and emits it as JSON or as JSON text, falling back to "undefined".
 */
package app.session.data

import app.json.JsonSerializable
import app.screen.JsonListWriter
import org.json.JSONObject

data class TimedPoint(var x: Int, var y: Int, var time: Long = System.currentTimeMillis()) : JsonSerializable {
    override fun toString(): String {
        return JsonListWriter.toJsonString(toJson()) ?: "undefined"
    }

    override fun toJson(): JSONObject {
        return JSONObject().apply {
            put("x", x)
            put("y", y)
            put("time", time)
        }
    }
}
