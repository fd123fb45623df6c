package app.json.util

import android.graphics.drawable.Drawable

object DrawableUtils {

    /** Tints [drawable] with [color]; the drawable is mutated first so shared state stays. */
    fun tint(drawable: Drawable, color: Int) {
        // Drawable.setTint needs API level 21 or higher.
        drawable.mutate().setTint(color)
    }
}
