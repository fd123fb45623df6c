package app.screen

import android.os.Bundle
import org.json.JSONArray
import org.json.JSONObject

/**
 * JSON helpers for event and session properties.
 */
object JsonListWriter {

    /**
     * Each Bundle entry becomes a JSON value (JSONObject.wrap); a null Bundle gives null.
     */
    fun fromBundle(bundle: Bundle?): JSONObject? {
        if (bundle == null) return null
        val json = JSONObject()
        for (key in bundle.keySet()) {
            // Bundle.get(key) is deprecated. wrap gives JSONObject.NULL for a null value and null
            // for a type it cannot convert, which put then leaves out.
            @Suppress("DEPRECATION")
            json.put(key, JSONObject.wrap(bundle.get(key)))
        }
        return json
    }

    /**
     * Merges the objects in list order. Without [override] the first object holding a key keeps
     * it; with it, later objects win. Null entries are skipped; all-null input gives null.
     */
    fun merge(objects: List<JSONObject?>, override: Boolean): JSONObject? {
        var result: JSONObject? = null
        for (json in objects) {
            // For example, [{a:1}, null, {a:2,b:3}] gives {a:1,b:3} without override and {a:2,b:3}
            // with it.
            if (json != null) result = mergeInto(result, json, override)
        }
        return result
    }

    /**
     * Copies the keys of [source] into a copy of [target] (a new object when null). A key already
     * there is replaced only with [override].
     */
    fun mergeInto(target: JSONObject?, source: JSONObject, override: Boolean): JSONObject {
        // The target is copied so it stays unchanged. Values taken from source are the same
        // objects, not copies.
        val result = if (target == null) JSONObject() else deepCopy(target)
        for (key in source.keys()) {
            if (override || !result.has(key)) result.put(key, source.get(key))
        }
        return result
    }

    /**
     * The text is parsed again, so nested objects and arrays are new copies too.
     */
    fun deepCopy(json: JSONObject): JSONObject = JSONObject(json.toString())

    fun toJsonString(json: JSONObject?): String? = json?.toString()

    fun newJsonArrayFrom(values: List<String>): JSONArray = JSONArray(values)
}
