package app.net.model

import app.json.JsonSerializable
import org.json.JSONObject

/**
 * Tells the server who the visitor [vid] is: the user id and properties set through the core API.
 */
data class IdentifyRequest(
    val vid: String,
    val uid: String?,
    val userProps: String?
) : JsonSerializable {

    override fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("vid", vid)
        // Putting a null value removes the key in org.json, so a missing uid or userProps is left
        // out rather than sent as null.
        json.put("uid", uid)
        json.put("user_props", userProps)
        return json
    }
}
