/*
 * Pairs a gravity value with a rectangle; toString prints both fields.
 */
package app.ui.view.model

import android.graphics.Rect

data class CompoundDrawableMetrics(val gravity: Int,
                                   val compoundRect: Rect) {
    override fun toString(): String =
            "CompoundDrawableMetrics(gravity=${gravity}, compoundRect=${compoundRect})"
}
