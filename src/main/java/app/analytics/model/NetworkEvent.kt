package app.analytics.model

import app.analytics.request.NetworkCall
import app.session.data.EventData
import org.json.JSONObject

/** A network call recorded with its timing and result ("ok" or "error"). */
data class NetworkEvent(val startTime: Long, val endTime: Long, val result: String, val call: NetworkCall) : EventData {

    override val type: String get() = "network"

    /**
     * The call's own keys plus timing. For example, startTime 1200 and endTime 1450 give duration
     * 250.
     */
    override fun toJson(): JSONObject = call.toJson().apply {
        put("start", startTime)
        put("duration", endTime - startTime)
        put("result", result)
    }
}
