package com.smartlook.sdk.smartlook.analytics.video.model.annotation

/** The kind of view a view change is about, e.g. "activity" or "fragment". */
@Retention(AnnotationRetention.SOURCE)
annotation class ViewType
