/*
 * Wraps a drawable with a tint color (null by default) and an active flag.
 */
package app.ui.view.model

import android.graphics.drawable.Drawable

class DrawableState(
        val drawable: Drawable,
        var tintColor: Int? = null,
        var active: Boolean = false)
