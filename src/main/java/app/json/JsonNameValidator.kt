package app.json

import org.json.JSONObject
import app.json.util.JsonArrayConverter

object JsonNameValidator {

    /**
     * Null or empty input counts as valid. Malformed JSON fails, as does any missing non-nullable
     * key or any key not listed in expectedNames.
     */
    fun validateKeys(json: String?, expectedNames: List<JsonName>): Boolean {

        if (json.isNullOrEmpty()) return true

        val jsonObject = try { JSONObject(json) }
        catch (exception: Exception) { return false }

        // each required named key must exist
        if (!expectedNames.all { it.nullable || jsonObject.has(it.name) }) return false

        // an object without keys has no unexpected keys
        val names = jsonObject.names() ?: return true

        // each existing key must be in the expected list
        val existingNames = JsonArrayConverter.toStrings(names)
        return existingNames.all { name -> expectedNames.any { name == it.name } }
    }
}
