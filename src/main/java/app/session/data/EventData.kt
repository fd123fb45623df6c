package app.session.data

import app.json.JsonSerializable

/** What a data event carries; [type] becomes the event's type. */
interface EventData : JsonSerializable {
    /**
     * DataEvent copies this into the event's type, e.g. "interaction" for a TouchEvent.
     */
    val type: String
}
