package com.smartlook.sdk.smartlook

/** With "wireframe": one of "wireframe", "blueprint" or "icon_blueprint". */
@Retention(AnnotationRetention.SOURCE)
annotation class RenderingModeOption
