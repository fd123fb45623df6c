package app.capture.overlay

import android.annotation.SuppressLint
import android.graphics.Rect
import android.view.View
import android.view.WindowManager
import app.capture.overlay2.ViewOffsets

/**
 * Finds the root views of the app's windows (activities, dialogs, popups) in the window manager.
 */
@SuppressLint("PrivateApi")
class ViewTreeHolder {

    /** One window's root view with its screen rect and window parameters. */
    class RootNode(val view: View, val rect: Rect, val layoutParams: WindowManager.LayoutParams)

    /**
     * The shown root views in window order (bottom first) that [filter] accepts.
     */
    fun collectRoots(filter: (RootNode) -> Boolean): List<RootNode> {
        /**
         * Reads hidden WindowManagerGlobal fields by reflection. A platform without this class or
         * these fields throws here.
         */
        val globalClass = Class.forName("android.view.WindowManagerGlobal")
        val global = globalClass.getMethod("getInstance").invoke(null)
        val lock = globalClass.getDeclaredField("mLock").apply { isAccessible = true }.get(global)!!
        val viewsField = globalClass.getDeclaredField("mViews").apply { isAccessible = true }
        val paramsField = globalClass.getDeclaredField("mParams").apply { isAccessible = true }
        /**
         * Both lists are copied under the window manager's own lock, so views and params stay
         * paired by index while windows come and go.
         */
        val (views, params) = synchronized(lock) {
            ArrayList(viewsField.get(global) as List<*>) to ArrayList(paramsField.get(global) as List<*>)
        }
        val roots = ArrayList<RootNode>()
        for (index in views.indices) {
            val view = views[index] as? View ?: continue
            // A view with no LayoutParams at the same index is skipped.
            val layoutParams = params.getOrNull(index) as? WindowManager.LayoutParams ?: continue
            // Hidden or zero-sized windows are dropped before the filter sees them.
            if (!view.isShown || view.width == 0 || view.height == 0) continue
            val node = RootNode(view, ViewOffsets.boundsOf(view), layoutParams)
            if (filter(node)) roots.add(node)
        }
        return roots
    }
}
