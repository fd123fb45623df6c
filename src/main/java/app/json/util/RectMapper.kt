package app.json.util

import android.graphics.Rect
import android.graphics.RectF

object RectMapper {

    fun toRectF(rect: Rect): RectF = RectF(rect)

    /** The overlap of the two rects, or null when they do not overlap. */
    fun intersect(first: Rect, second: Rect): Rect? {
        // Copied first because Rect.intersect changes the rect it is called on.
        val result = Rect(first)
        return if (result.intersect(second)) result else null
    }
}
