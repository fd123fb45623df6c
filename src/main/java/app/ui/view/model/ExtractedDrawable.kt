/*
 * Pairs a drawable with a boolean flag that defaults to false; toString prints both.
 */
package app.ui.view.model

import android.graphics.drawable.Drawable

data class ExtractedDrawable(val drawable: Drawable,
                             val isImageViewDrawable: Boolean = false) {
    override fun toString(): String =
            "ExtractedDrawable(drawable=${drawable}, isImageViewDrawable=${isImageViewDrawable})"
}
