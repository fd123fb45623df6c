/*
 * Prepares screen-video frames. It picks a maximum video size from the display, collects
 * rectangles of sensitive views and WebView regions in a view tree, paints them over a bitmap, and
 * rotates, scales and sizes frames to match the content. collectViewRects returns
 * ViewMapKey-to-Rect maps, and drawChangedRects paints the union of two such maps, merging rects
 * whose keys appear in both. fitVideoSize takes a requested size, a rotation and screen bounds
 * (which computeBounds can derive from root nodes) and aligns the result through alignSize.
 * overlayColor and the lazy sensitiveViewPaint hold the shared mask color, and setOverlayColor
 * keeps the two in step.
 */
package app.capture.overlay2

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import app.capture.overlay.ViewTreeHolder
import app.json.util.ViewTreeUtils
import app.screen.ErrorLogger
import app.screen.Logger
import app.screen.ScreenInfo
import app.screen.WebViewRects
import app.ui.view.model.ScreenSize
import sdk.core.internal.ServiceLocator
import java.lang.ref.WeakReference
import kotlin.math.min

internal object VideoSequenceFactory {

    /**
     * The tag is CaptureSize's simple name, so log lines from this object carry that tag.
     */
    private val tag = CaptureSize::class.java.simpleName

    /**
     * The height is max, and the width scales it by the display's aspect ratio. For a 1080 x 2340
     * display at orientation 0, max is min(1170, 720) = 720, and the width is 720 * 1080 / 2340 =
     * 332. displaySize() must be non-null here.
     */
    internal fun getMaxVideoSize(): CaptureSize {
        val screenLifecycleHandler = ServiceLocator.screenLifecycleHandler()

        val videoWidth = when (ScreenInfo.orientation) {
            0 -> {
                val widthRatio = screenLifecycleHandler.displaySize()!!.x.toFloat() / screenLifecycleHandler.displaySize()!!.y.toFloat()
                (max * widthRatio).toInt()
            }
            else -> {
                // For any orientation other than 0, the ratio is inverted to y over x.
                val widthRatio = screenLifecycleHandler.displaySize()!!.y.toFloat() / screenLifecycleHandler.displaySize()!!.x.toFloat()
                (max * widthRatio).toInt()
            }
        }

        val size = CaptureSize(videoWidth, max)

        Logger.i(-1, tag, "Max video size: ${ErrorLogger.format(size)}")

        return size
    }

    /**
     * The lazy paint reads overlayColor only on first use, so later changes must also be pushed
     * into the paint.
     */
    fun setOverlayColor(color: Int) {
        sensitiveViewPaint.color = color
        overlayColor = color
    }
    /**
     * Starts as black. The setter is private, so changes go through setOverlayColor, which also
     * updates the paint.
     */
    var overlayColor: Int = Color.BLACK
        private set

    /**
     * Recomputed on every read as half the display height, capped at 720; for example, a height of
     * 1200 gives 600.
     */
    private val max: Int
        get() = min(ScreenInfo.displayHeight / 2, 720)

    /**
     * Paint's default style is fill, so each masked rect is painted solid.
     */
    private val sensitiveViewPaint: Paint by lazy {
        Paint().apply {
            color = overlayColor
        }
    }

    @JvmStatic
    fun drawChangedRects(bitmap: Bitmap, map1: Map<ViewMapKey, Rect>, map2: Map<ViewMapKey, Rect>): Bitmap {
        val canvas = Canvas(bitmap)
        val rects = mutableListOf<Rect>()
        val processedChangedKeys = mutableListOf<ViewMapKey>()

        // Compares every pair of entries, so the cost is the product of the two map sizes. Matched
        // keys are recorded so the two passes below skip them.
        map1.entries.forEach { entry1 ->
            map2.entries.forEach { entry2 ->
                if (entry1.key == entry2.key) {
                    rects.add(ViewOffsets.mergeRects(entry1.value, entry2.value))
                    processedChangedKeys.add(entry1.key)
                }
            }
        }

        map1.entries
            .filter { entry -> processedChangedKeys.none { key -> entry.key == key } }
            .forEach { entry ->
                rects.add(entry.value)
            }

        map2.entries
            .filter { entry -> processedChangedKeys.none { key -> entry.key == key } }
            .forEach { entry ->
                rects.add(entry.value)
            }

        rects.forEach { rect ->
            canvas.drawRect(rect, sensitiveViewPaint)
        }

        return bitmap
    }

    @JvmStatic
    fun collectViewRects(viewRoot: ViewGroup, maskedViews: List<WeakReference<View?>>, unmaskedViews: List<WeakReference<View>>, ignoredClasses: List<Class<*>>): Map<ViewMapKey, Rect> {
        val viewRects: MutableMap<ViewMapKey, Rect> = mutableMapOf()
        collect(viewRoot, maskedViews, unmaskedViews, ignoredClasses, viewRects)
        return viewRects.toMap()
    }

    /**
     * Only visible children are visited. A sensitive child records its bounds under a key with no
     * index. A non-sensitive WebView records each region under its own index, so several rects for
     * one WebView coexist in the map.
     */
    private fun collect(
        viewRoot: ViewGroup, maskedViews: List<WeakReference<View?>>, unmaskedViews: List<WeakReference<View>>, ignoredClasses: List<Class<*>>, viewRects: MutableMap<ViewMapKey, Rect>
    ) {
        (0 until viewRoot.childCount).map { viewRoot.getChildAt(it) }
            .filter { view -> ViewTreeUtils.isVisible(view) }
            .forEach { view ->

                if (ViewTreeUtils.isSensitive(view, maskedViews, unmaskedViews, ignoredClasses)) {
                    val rect = ViewOffsets.boundsOf(view)

                    viewRects[ViewMapKey(view)] = rect

                    // On API 18 and above, a sensitive group that clips its children draws them
                    // inside its own bounds, which are already recorded. Returning here skips the
                    // recursion below for this child only.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && view is ViewGroup && view.clipChildren) return@forEach
                } else if (view is WebView) {
                    WebViewRects.collectRects(view).forEachIndexed { index, rect ->
                        viewRects[ViewMapKey(view, index)] = rect
                    }
                }
                // Recursion also reaches sensitive groups that don't clip their children, so
                // nested views inside them are still collected.
                if (view is ViewGroup) collect(view, maskedViews, unmaskedViews, ignoredClasses, viewRects)
            }
    }

    fun rotateBitmap(bitmap: Bitmap, degrees: Int): Bitmap {
        // Only 90 and 270 produce a new, rotated bitmap with width and height swapped. Any other
        // value, 180 included, returns the input unchanged.
        if (degrees == 90 || degrees == 270) {
            val matrix = Matrix().apply {
                postRotate(degrees.toFloat())
            }
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        }
        return bitmap
    }

    fun scaleBitmap(src: Bitmap, size: CaptureSize) =
        Bitmap.createScaledBitmap(src, size.width, size.height, true)

    /**
     * Takes the largest right edge and the largest bottom edge over all nodes. An empty list gives
     * Integer.MIN_VALUE for both.
     */
    fun computeBounds(nodes: List<ViewTreeHolder.RootNode>): ScreenSize {
        return ScreenSize(
            nodes.fold(Integer.MIN_VALUE) { maxWidth, snapshotNode ->
                if (snapshotNode.rect.right > maxWidth) {
                    snapshotNode.rect.right
                } else {
                    maxWidth
                }
            },
            nodes.fold(Integer.MIN_VALUE) { maxHeight, snapshotNode ->
                if (snapshotNode.rect.bottom > maxHeight) {
                    snapshotNode.rect.bottom
                } else {
                    maxHeight
                }
            }
        )
    }

    fun fitVideoSize(requestedSize: CaptureSize, rotation: Int, screenBounds: ScreenSize): CaptureSize {
        // we need to generate video that has same aspect ratio as real content (or its 90 degree bigger counterpart with swapped width and height). Alignment is taken into consideration.

        val actualScreenAspectRatio = (if (rotation == 90 || rotation == 270)
            screenBounds.width
        else
            screenBounds.height) / (if (rotation == 90 || rotation == 270)
            screenBounds.height
        else
            screenBounds.width).toFloat()

        val videoAspectRatio = requestedSize.width.toFloat() / requestedSize.height.toFloat()

        var correctedWidth: Int = requestedSize.width
        var correctedHeight: Int = requestedSize.height

        // Trace: a request of 332 x 720 at rotation 90 with bounds of 1080 x 2340 gives a screen
        // ratio of 0.4615 and a video ratio of 0.4611. Because the video ratio is not larger, the
        // height becomes 332 / 0.4615 = 719, and alignSize returns 320 x 720.
        if (videoAspectRatio > actualScreenAspectRatio)
            correctedWidth = (requestedSize.height * actualScreenAspectRatio).toInt()
        else
            correctedHeight = (requestedSize.width / actualScreenAspectRatio).toInt()

        return alignSize(correctedWidth, correctedHeight)
    }

    /**
     * An odd value is first raised to even, then cut down to a multiple of 16. For example, 719
     * becomes 720 and stays 720, while 153 becomes 154 and then 144. Any value below 16 except 15
     * ends as 0, since 15 rounds up to 16.
     */
    private fun alignSize(width: Int, height: Int): CaptureSize {
        // now we need to align width and height so output video has proper format
        return CaptureSize(
            (if (width % 2 == 1) width + 1 else width).let {
                // TODO: check if returning different size than requested requestedSize will work
                it - it % 16
            },
            (if (height % 2 == 1) height + 1 else height).let {
                // TODO: check if returning different size than requested requestedSize will work
                it - it % 16
            }
        )
    }

    /**
     * The index is null for a whole-view rect and a region number for WebView regions. The hash
     * treats a null index as 0, so (view, null) and (view, 0) hash alike but are still unequal.
     */
    internal data class ViewMapKey(val view: View, val index: Int? = null) {
        override fun equals(other: Any?): Boolean {
            return other != null && other is ViewMapKey && view == other.view && index == other.index
        }

        override fun hashCode(): Int {
            var result = view.hashCode()
            result = 31 * result + (index ?: 0)
            return result
        }
    }

}
