package com.smartlook.sdk.smartlook

/** One of "native", "no_rendering" or "wireframe". */
@Retention(AnnotationRetention.SOURCE)
annotation class RenderingMode
