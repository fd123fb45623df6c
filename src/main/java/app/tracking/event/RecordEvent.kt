package app.tracking.event

import app.session.data.RecordData
import org.json.JSONObject

/** Marks a closed record; the record's JSON is the event value. */
internal class RecordEvent(record: RecordData, properties: JSONObject?) : Event(RECORD_EVENT_NAME, properties) {

    companion object {
        /**
         * Every record event has this name.
         */
        const val RECORD_EVENT_NAME = "Record"
    }

    init {
        type = "record"
        // The value is the record's JSON as text.
        value = record.toJson().toString()
    }
}
