/*
 * Builds an error-type event named ApplicationNotResponding whose value holds the given trace
 * text.
 */
package app.tracking.event

import org.json.JSONObject

internal class AnrEvent(startTrace: String, properties: JSONObject?) : Event(ANR_EVENT_NAME, properties) {

    companion object {
        const val ANR_EVENT_NAME = "ApplicationNotResponding"
    }

    init {
        type = "error"
        value = startTrace
    }

}
