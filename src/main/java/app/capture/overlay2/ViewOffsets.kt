package app.capture.overlay2

import android.app.Activity
import android.content.res.Resources
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import app.json.util.ViewTreeUtils
import app.session.data.RectData
import app.view.offsets.viewOffset

/**
 * Where views are on the screen.
 */
object ViewOffsets {

    /** The view's bounds in screen coordinates. */
    fun boundsOf(view: View): Rect {
        val offset = view.viewOffset()
        // Uses the view's own width and height. For example, offset (10, 200) and size 100×40 give
        // Rect(10, 200, 110, 240).
        return Rect(offset.x, offset.y, offset.x + view.width, offset.y + view.height)
    }

    fun rectOf(view: View): RectData = RectData(boundsOf(view))

    /** The resource name of the view's id, its number when it has no name, or "" without an id. */
    fun idOf(view: View): String {
        if (view.id == View.NO_ID) return ""
        return try {
            view.resources.getResourceEntryName(view.id)
        } catch (e: Resources.NotFoundException) {
            // An id with no resource entry, such as one generated at runtime, falls back to its
            // number.
            view.id.toString()
        }
    }

    fun rootOf(activity: Activity): View = activity.window.decorView

    /**
     * Works on a copy of first, so neither argument is changed.
     */
    fun mergeRects(first: Rect, second: Rect): Rect = Rect(first).apply { union(second) }

    /** The deepest visible view under the screen point, or null when the point misses [root]. */
    fun findViewAt(root: View, x: Int, y: Int): View? {
        // A point outside a parent is never searched in its children, even children drawn outside
        // the parent's bounds.
        if (!ViewTreeUtils.isVisible(root) || !boundsOf(root).contains(x, y)) return null
        if (root is ViewGroup) {
            // Last child first, because it is drawn on top.
            for (index in root.childCount - 1 downTo 0) {
                findViewAt(root.getChildAt(index), x, y)?.let { return it }
            }
        }
        return root
    }
}
