package app.json

import org.json.JSONObject

/**
 * A model that writes itself as a JSON object.
 */
interface JsonSerializable {
    /**
     * NetworkEvent adds its own keys to the object that NetworkCall's toJson returns.
     */
    fun toJson(): JSONObject
}
