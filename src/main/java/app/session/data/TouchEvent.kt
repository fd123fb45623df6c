package app.session.data

import org.json.JSONObject

/**
 * A click or focus change on a view: its rect on the screen, id and names.
 */
data class TouchEvent(
    val viewFrame: RectData,
    val viewId: String,
    val activityName: String,
    val viewName: String,
    val gesture: String,
    val time: Long,
    val timeSpent: Long
) : EventData {

    /**
     * Every touch event has this type whatever its gesture; the gesture names the event.
     */
    override val type: String get() = "interaction"

    /**
     * Some keys differ from the field names: viewFrame is "rect", activityName is "activity".
     */
    override fun toJson(): JSONObject = JSONObject().apply {
        put("rect", viewFrame.toJson())
        put("viewId", viewId)
        put("activity", activityName)
        put("viewName", viewName)
        put("gesture", gesture)
        put("time", time)
        put("timeSpent", timeSpent)
    }
}
