package app.json.util

import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import app.capture.overlay2.ViewOffsets
import app.screen.AppContext
import app.screen.ImageFitter
import app.ui.view.model.RenderingListItem
import app.ui.view.model.ViewFilter
import java.lang.ref.WeakReference

/**
 * Walks view trees for the renderers.
 */
object ViewTreeUtils {

    /**
     * Only the view's own state counts, so a view inside a hidden parent can still pass.
     */
    fun isVisible(view: View): Boolean =
        view.visibility == View.VISIBLE && view.alpha > 0f && view.width > 0 && view.height > 0

    /**
     * A view is masked when it is unmasked by no entry of [unmaskedViews] and either is listed in
     * [maskedViews], is an EditText, or is (or lies in an activity) of one of [ignoredClasses].
     */
    fun isSensitive(
        view: View,
        maskedViews: List<WeakReference<out View?>>,
        unmaskedViews: List<WeakReference<out View?>>,
        ignoredClasses: List<Class<*>>
    ): Boolean {
        // Unmasking beats every other rule, even EditText. Views are compared by identity, and
        // cleared references match nothing.
        if (unmaskedViews.any { it.get() === view }) return false
        if (maskedViews.any { it.get() === view } || view is EditText) return true
        // When no activity is found, only the view's own class is checked.
        val activity = AppContext.findActivity(view.context)
        return ignoredClasses.any { it.isInstance(view) || (activity != null && it.isInstance(activity)) }
    }

    /**
     * The visible views of the tree under [root], root first, each with its screen bounds and
     * visible part. An image view's visible part is where its image is drawn. Spacers are left out,
     * and views the filter draws with an icon are taken whole, without their children.
     */
    fun collectViews(root: View, filter: ViewFilter): List<RenderingListItem> {
        val items = ArrayList<RenderingListItem>()
        collect(root, filter, items)
        return items
    }

    private fun collect(view: View, filter: ViewFilter, items: MutableList<RenderingListItem>) {
        // A hidden view or spacer is skipped together with its whole subtree.
        if (!isVisible(view) || filter.isSpacer(view)) return
        val full = ViewOffsets.boundsOf(view)
        val visible = Rect()
        // A view that is fully clipped or off screen is skipped along with its children.
        if (!view.getGlobalVisibleRect(visible)) return
        val drawable = (view as? ImageView)?.drawable
        // ImageFitter may return null, which leaves the image view out of the list.
        val drawn = if (view is ImageView && drawable != null)
            ImageFitter.computeFitRect(drawable.intrinsicWidth, drawable.intrinsicHeight, full, visible, view)
        else visible
        drawn?.let { items.add(RenderingListItem(full, it, view)) }
        // An icon view gets one item that stands for its whole subtree.
        if (view is ViewGroup && !filter.acceptsIcon(view)) {
            for (index in 0 until view.childCount) collect(view.getChildAt(index), filter, items)
        }
    }

    /** The placeholder icon drawn on [view]: a plain circle. */
    fun iconFor(view: View): Drawable = GradientDrawable().apply {
        // A new drawable on every call, so tinting one icon never changes another.
        shape = GradientDrawable.OVAL
        setColor(Color.WHITE)
    }
}
