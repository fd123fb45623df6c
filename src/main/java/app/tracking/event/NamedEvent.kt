package app.tracking.event

import org.json.JSONObject

/** A custom event that also carries a generic name as its value. */
internal class NamedEvent(eventName: String, genericName: String, properties: JSONObject?) : Event(eventName, properties) {
    init {
        // The type stays as Event sets it.
        value = genericName
    }
}
