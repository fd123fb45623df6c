package app.view.offsets

import android.graphics.Point
import android.view.View

/** The view's top-left corner on the screen. */
fun View.viewOffset(): Point {
    val location = IntArray(2)
    // Screen coordinates include the status bar and the window's offset, unlike
    // getLocationInWindow.
    getLocationOnScreen(location)
    return Point(location[0], location[1])
}
