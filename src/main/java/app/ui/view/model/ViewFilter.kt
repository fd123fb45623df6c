package app.ui.view.model

import android.view.View

/**
 * Tells view collection which views are drawn whole with an icon (their children are not
 * collected) and which are spacers (left out).
 */
interface ViewFilter {
    /**
     * True means the view's children are not collected.
     */
    fun acceptsIcon(view: View): Boolean
    fun isSpacer(view: View): Boolean
}
