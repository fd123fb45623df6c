/*
 * Returns a white ARGB_8888 bitmap of the requested capture size instead of drawing any view
 * content, and reuses one bitmap while that size stays the same. render reads only
 * captureBitmapSize and passes it to getOrCreateBitmap, which replaces cachedBitmap when it is
 * absent or its width or height differs.
 */
package app.capture.overlay

import app.capture.overlay2.CaptureSize
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import app.ui.view.model.ScreenSize
import java.lang.ref.WeakReference

internal class CachedBitmapRenderer : FrameRenderer() {

    /**
     * Callers get this same instance back while the size is unchanged, so anything they draw onto
     * it shows up in later results.
     */
    var cachedBitmap: Bitmap? = null

    override fun render(
        rootNodes: List<ViewTreeHolder.RootNode>,
        screenSize: ScreenSize,
        captureBitmapSize: CaptureSize,
        coveredPixelsMask: BooleanArray,
        maskedViews: List<WeakReference<View>>,
        unmaskedViews: List<WeakReference<View>>,
        ignoredActivities: List<Class<Any>>
    ): Bitmap {
        return getOrCreateBitmap(captureBitmapSize)
    }

    private fun getOrCreateBitmap(captureBitmapSize: CaptureSize): Bitmap {

        // Example: with 1080x1920 cached and 540x960 requested, the width check fails and a fresh
        // blank bitmap replaces the cache.
        if (cachedBitmap == null ||
            captureBitmapSize.width != cachedBitmap?.width ||
            captureBitmapSize.height != cachedBitmap?.height
        ) {
            cachedBitmap = createBlankBitmap(captureBitmapSize)
        }

        return if (cachedBitmap != null) {
            cachedBitmap!!
        } else {
            // recreate the bitmap on the fly
            createBlankBitmap(captureBitmapSize)
        }
    }

    private fun createBlankBitmap(captureBitmapSize: CaptureSize): Bitmap {
        val bitmap = Bitmap.createBitmap(
            captureBitmapSize.width,
            captureBitmapSize.height,
            Bitmap.Config.ARGB_8888
        )
        Canvas(bitmap).drawColor(Color.WHITE)
        return bitmap
    }
}
