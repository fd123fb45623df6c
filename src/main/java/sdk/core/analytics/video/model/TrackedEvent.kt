package sdk.core.analytics.video.model

/** A change of the event tracking mode. */
data class TrackedEvent(val trackingMode: String)
