package com.smartlook.sdk.smartlook.analytics.video.model.annotation

/** "start" or "exit". */
@Retention(AnnotationRetention.SOURCE)
annotation class ViewState
