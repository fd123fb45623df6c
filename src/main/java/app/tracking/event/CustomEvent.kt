/*
 * Builds a custom-type event that carries a caller-given duration and a value that defaults to
 * empty.
 */
package app.tracking.event

import org.json.JSONObject

internal class CustomEvent : Event {
    constructor(name: String, duration: Long, properties: JSONObject?, value: String = "") : super(name, properties) {
        type = "custom"
        this.duration = duration
        this.value = value
    }
}
