/*
 * Bundles a view with two rectangles, a full one and a visible one; the class itself never
 * compares or checks them.
 */
package app.ui.view.model

import android.graphics.Rect
import android.view.View

data class RenderingListItem(val fullViewRect: Rect,
                             val visibleViewRect: Rect,
                             val view: View) {
    override fun toString(): String = "RenderingListItem(fullViewRect=${fullViewRect}, visibleViewRect=${visibleViewRect}, view=${view})"
}
