package app.screen.geometry

import android.graphics.Rect

/** Scales every edge in place, e.g. (10, 20, 30, 40) by 2 gives (20, 40, 60, 80). */
fun Rect.scale(factor: Float) {
    set((left * factor).toInt(), (top * factor).toInt(), (right * factor).toInt(), (bottom * factor).toInt())
}
