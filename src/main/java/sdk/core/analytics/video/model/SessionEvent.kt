package sdk.core.analytics.video.model

/** A change of the rendering mode; null when the requested mode was invalid. */
data class SessionEvent(val renderingMode: String?)
