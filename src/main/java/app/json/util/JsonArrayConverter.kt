/*
 * Copies a JSONArray into a Kotlin list by index, in array order; an empty array gives an empty
 * list.
 */
package app.json.util

import org.json.JSONArray
import org.json.JSONObject

object JsonArrayConverter {

    fun toStrings(array: JSONArray): List<String> = (0 until array.length()).map { array.getString(it) }

    fun toJsonObjects(array: JSONArray): List<JSONObject> = (0 until array.length()).map { array.getJSONObject(it) }
}
