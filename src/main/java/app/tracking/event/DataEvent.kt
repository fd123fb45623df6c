package app.tracking.event

import app.session.data.EventData
import org.json.JSONObject

/** An interaction or network event; its data's JSON is the event value. */
internal class DataEvent(eventName: String, data: EventData, properties: JSONObject?) : Event(eventName, properties) {
    init {
        type = data.type
        // The value is the data's JSON as text, not a nested object.
        value = data.toJson().toString()
    }
}
