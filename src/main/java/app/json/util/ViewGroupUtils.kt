/*
 * Calls the block on each child in index order, iterating a list built first.
 */
package app.json.util

import android.view.View
import android.view.ViewGroup

inline fun ViewGroup.forEachChild(block: (View) -> Any) {
    (0 until childCount).map { getChildAt(it) }.forEach { block(it) }
}
