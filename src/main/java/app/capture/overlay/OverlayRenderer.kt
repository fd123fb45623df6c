/*
 * Acts as a template for overlay renderers. render allocates one screen-sized ARGB_8888 bitmap and
 * then, for each root node in list order, dims everything drawn so far, collects that window's
 * views with a filter from createViewFilter, and passes them to drawLayer with the window index.
 * Later windows therefore draw over earlier ones. captureBitmapSize, coveredPixelsMask and the
 * view and activity lists are not read here.
 */
package app.capture.overlay

import app.capture.overlay2.CaptureSize
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.WindowManager
import app.json.util.ViewTreeUtils
import app.json.util.WindowParamsUtils
import app.ui.view.model.RenderingListItem
import app.ui.view.model.ScreenSize
import app.ui.view.model.ViewFilter
import java.lang.ref.WeakReference

abstract class OverlayRenderer : FrameRenderer() {

    override fun render(
        rootNodes: List<ViewTreeHolder.RootNode>,
        screenSize: ScreenSize,
        captureBitmapSize: CaptureSize,
        coveredPixelsMask: BooleanArray,
        maskedViews: List<WeakReference<View>>,
        unmaskedViews: List<WeakReference<View>>,
        ignoredActivities: List<Class<Any>>
    ): Bitmap {
        // create bitmap
        val bitmap: Bitmap = Bitmap.createBitmap(screenSize.width, screenSize.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        rootNodes.forEachIndexed { index, window ->

            // Draw the dimming effect
            drawDimLayer(window, canvas)

            // collect visible views
            val pairs = ViewTreeUtils.collectViews(window.view, createViewFilter())

            drawLayer(bitmap, canvas, index, pairs)
        }
        return bitmap
    }

    private fun drawDimLayer(rootNode: ViewTreeHolder.RootNode, canvas: Canvas) {
        val params: WindowManager.LayoutParams = rootNode.layoutParams
        WindowParamsUtils.dimAmount(params)?.let {
            // Covers the whole canvas with black at alpha it.toInt(). When dimAmount yields null,
            // this window adds no dimming.
            canvas.drawARGB(it.toInt(), 0, 0, 0)
        }
    }

    abstract fun createViewFilter(): ViewFilter
    abstract fun drawLayer(bitmap: Bitmap, canvas: Canvas, baseWindowIndex: Int, visitedViews: List<RenderingListItem>)
}
