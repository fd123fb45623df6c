/*
 * Holds one recording's order number with its start and duration already formatted as text by
 * TimeFormat. It reads JSON keyed session_start and session_duration but writes JSON keyed index,
 * timeStart and timeClose.
 */
package app.session.data

import app.json.JsonSerializable
import app.screen.TimeFormat
import org.json.JSONObject

data class RecordData(val index: Int, val timeStart: String, val timeClose: String): JsonSerializable {
    /**
     * recordingOrder.toInt() throws NumberFormatException on non-integer text, and the formatted
     * duration, not an end time, becomes timeClose.
     */
    constructor(recordingOrder: String, recordingStart: Long, recordingDuration: Long) : this(
        recordingOrder.toInt(),
        TimeFormat.format(recordingStart),
        TimeFormat.format(recordingDuration)
    )
    companion object {
        fun fromRecordJSON(recordingOrder: String, json: JSONObject): RecordData {
            return RecordData(
                recordingOrder,
                json.getLong("session_start"),
                json.getLong("session_duration")
            )
        }
    }

    override fun toJson(): JSONObject {
        return JSONObject().apply {
            put("index", index)
            put("timeStart", timeStart)
            put("timeClose", timeClose)
        }
    }
}
