/*
 * Defines the analytics event model and its JSON form. A new event gets a random id, timestamps
 * relative to the current app state's start time and an isBackground flag read from the session
 * handler. The full constructor rebuilds an event from stored fields, and fromJson uses it to
 * reverse toJson. Subclasses set type, value and duration in their init blocks after this base
 * setup runs.
 */
package app.tracking.event

import sdk.core.internal.ServiceLocator
import app.json.JsonDeserializer
import app.json.JsonSerializable
import app.json.util.JsonArrayConverter
import app.screen.IdGenerator
import app.screen.JsonListWriter
import org.json.JSONArray
import org.json.JSONObject

open class Event : JsonSerializable {

    var name: String = ""
    var id: String = ""
    /**
     * UNSET_DURATION (-1) marks an event whose duration was never set.
     */
    var duration = UNSET_DURATION
    var type: String = "custom"
    var sourceType = MOBILE_SOURCE_TYPE

    var screenName: String? = null

    /**
     * The no-arg constructor leaves this uninitialized, so it must be assigned before toJson,
     * because reading an unset lateinit throws.
     */
    lateinit var elements: List<String>

    var value: String? = null
    /**
     * Milliseconds since the app state's start time, or 0 when no start time is known; createdAt
     * holds wall-clock time.
     */
    var time: Long = 0
    var createdAt: Long = 0

    var properties: JSONObject? = null
    var internalProperties: JSONObject? = null

    constructor()

    /**
     * Timestamps are taken before internal props, and both read the session handler's app state at
     * construction time.
     */
    constructor(name: String, properties: JSONObject?) {
        this.name = name
        this.id = IdGenerator.randomUuid()
        this.elements = ArrayList()

        this.properties = properties
        setupTimestamps()
        createInternalProperties()
    }

    constructor(
        name: String,
        id: String,
        screenName: String,
        elements: List<String>,
        value: String? = null,
        time: Long,
        createdAt: Long,
        duration: Long,
        properties: JSONObject?,
        internalProperties: JSONObject?,
        type: String,
        sourceType: String
    ) {
        this.name = name
        this.id = id
        this.screenName = screenName
        // The list is copied, so later changes to the caller's list do not affect the event.
        this.elements = elements.toMutableList()
        this.value = value
        this.time = time
        this.createdAt = createdAt
        this.duration = duration
        this.properties = properties
        this.internalProperties = internalProperties
        this.type = type
        this.sourceType = sourceType
    }

    private fun createInternalProperties() {
        val json = JSONObject()
        val screen = ServiceLocator.sessionHandler().currentAppState?.screen("")
        // Defaults to false when there is no current app state or no screen.
        json.put("isBackground", screen?.isBackground() ?: false)
        internalProperties = json
    }

    private fun setupTimestamps() {
        createdAt = System.currentTimeMillis()
        val startTime = ServiceLocator.sessionHandler().currentAppState?.startTime() ?: 0L
        // With a start time of 1,000 and a clock reading of 1,500, time is 500. The clock is read
        // again here, so time and createdAt can be a few ms apart.
        time = if (startTime != 0L) System.currentTimeMillis() - startTime else startTime
    }

    fun isCustomEvent(): Boolean {
        return type == "custom"
    }

    override fun toJson(): JSONObject {
        val json = JSONObject()

        json.put("name", name)
        json.put("id", id)
        // org.json's put with a null value removes the key, so a null screenName or value is left
        // out of the output; props and internalProps behave the same.
        json.put("pageUrl", screenName)
        json.put("elements", JsonListWriter.newJsonArrayFrom(elements))
        json.put("value", value)
        json.put("time", time)
        json.put("createdAt", createdAt)
        json.put("duration", duration)
        json.put("props", properties)
        json.put("internalProps", internalProperties)
        json.put("type", type)
        json.put("sourceType", sourceType)

        return json
    }

    override fun toString(): String {
        return StringBuilder("Event{")
            .append("createdAt=").append(createdAt)
            .append(", time=").append(time)
            .append(", name='").append(name).append('\'')
            .append(", properties=").append(properties)
            .append(", internalProps=").append(internalProperties)
            .append(", type='").append(type).append('\'')
            .append(", duration=").append(duration)
            .append('}').toString()
    }

    companion object : JsonDeserializer<Event> {

        fun fromJsonArray(jsonArray: JSONArray): List<Event> {
            // A single malformed element makes the whole conversion throw JSONException.
            return JsonArrayConverter.toJsonObjects(jsonArray).map { fromJson(it) }
        }

        override fun fromJson(json: JSONObject): Event {
            // Keys read with get* are required and throw JSONException when missing; pageUrl,
            // value, props and internalProps are optional.
            val name = json.getString("name")
            val id = json.getString("id")
            val screenName = json.optString("pageUrl")
            val elementsArray = json.getJSONArray("elements")
            val elements = JsonArrayConverter.toStrings(elementsArray)
            // optString gives an empty string for an absent key, so a value that was null before
            // toJson comes back as an empty string; pageUrl behaves the same way.
            val value = json.optString("value")
            val time = json.getLong("time")
            val createdAt = json.getLong("createdAt")
            val duration = json.getLong("duration")
            val properties = json.optJSONObject("props")
            val internalProperties = json.optJSONObject("internalProps")
            val type = json.getString("type")
            val sourceType = json.getString("sourceType")
            return Event(
                name,
                id,
                screenName,
                elements,
                value,
                time,
                createdAt,
                duration,
                properties,
                internalProperties,
                type,
                sourceType
            )
        }

        const val MOBILE_SOURCE_TYPE = "mobile"
        const val UNSET_DURATION = -1L

    }

}
