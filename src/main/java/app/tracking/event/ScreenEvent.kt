/*
 * Builds a screen event. The base constructor first sets a random id, timestamps and internal
 * properties, and then init replaces the id, type, screen name and duration with the given values
 * and recomputes time. The companion maps a view state to an event type and wraps a view type in a
 * JSON object.
 */
package app.tracking.event

import sdk.core.internal.ServiceLocator
import com.smartlook.sdk.smartlook.analytics.video.model.annotation.ViewState
import com.smartlook.sdk.smartlook.analytics.video.model.annotation.ViewType
import org.json.JSONException
import org.json.JSONObject

internal class ScreenEvent(id: String, screenName: String, duration: Long, type: String, properties: JSONObject?) : Event(
    SCREEN_EVENT_NAME, properties
) {

    companion object {
        private const val SCREEN_EVENT_NAME = "Screen"

        fun generateViewTypeJson(@ViewType viewType: String): JSONObject {
            val json = JSONObject()
            try {
                json.put("type", viewType)
            } catch (e: JSONException) {
            }
            return json
        }

        fun viewStateToEventType(@ViewState viewState: String): String {
            // Any state other than "start", including an unknown one, maps to url_exit.
            return if (viewState == "start") "url" else "url_exit"
        }
    }

    init {
        this.type = type
        this.id = id
        this.screenName = screenName
        // Recomputed with the zero-start guard the base class applies, so a start time of 0
        // leaves the time 0.
        val startTime = ServiceLocator.sessionHandler().currentAppState?.startTime() ?: 0L
        time = if (startTime != 0L) System.currentTimeMillis() - startTime else startTime
        this.duration = duration
    }

}
