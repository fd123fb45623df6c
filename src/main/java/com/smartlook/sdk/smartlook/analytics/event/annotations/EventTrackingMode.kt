package com.smartlook.sdk.smartlook.analytics.event.annotations

/** One of "full_tracking", "ignore_user_interaction" or "no_tracking". */
@Retention(AnnotationRetention.SOURCE)
annotation class EventTrackingMode
