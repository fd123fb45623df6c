package app.ui.view.model

/** The size in pixels the root views cover. */
data class ScreenSize(val width: Int, val height: Int)
