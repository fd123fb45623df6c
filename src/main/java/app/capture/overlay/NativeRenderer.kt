/*
 * Draws each root node into a full-screen bitmap at its screen offset. Sensitive views under each
 * root are covered through VideoSequenceFactory, and the result is then scaled to the capture
 * size. The shared busy flag stays set for the whole call.
 */
package app.capture.overlay

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import app.capture.overlay2.CaptureSize
import app.capture.overlay2.VideoSequenceFactory
import app.ui.view.model.ScreenSize
import java.lang.ref.WeakReference

/**
 * Draws the root views themselves, covers their sensitive views with the mask colour and scales
 * the result to the capture size.
 */
internal class NativeRenderer : FrameRenderer() {

    override fun render(
        rootNodes: List<ViewTreeHolder.RootNode>,
        screenSize: ScreenSize,
        captureBitmapSize: CaptureSize,
        coveredPixelsMask: BooleanArray,
        maskedViews: List<WeakReference<View>>,
        unmaskedViews: List<WeakReference<View>>,
        ignoredActivities: List<Class<Any>>
    ): Bitmap {
        // Cleared in finally, so an exception from drawing or scaling never leaves the flag set.
        busy.set(true)
        try {
            // Full screen size at 4 bytes per pixel: a 1080x2400 screen takes 10,368,000 bytes
            // before scaling.
            val bitmap = Bitmap.createBitmap(screenSize.width, screenSize.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            for (node in rootNodes) {
                // save/restore keeps this root's translation from shifting the next root.
                canvas.save()
                canvas.translate(node.rect.left.toFloat(), node.rect.top.toFloat())
                node.view.draw(canvas)
                canvas.restore()
                // A root that is not a ViewGroup is drawn but gets no masking.
                val root = node.view as? ViewGroup ?: continue
                // Rewraps the masked list as WeakReference<View?> for collectViewRects; a cleared
                // reference stays as one holding null.
                val sensitive = VideoSequenceFactory.collectViewRects(root, maskedViews.map { WeakReference<View?>(it.get()) }, unmaskedViews, ignoredActivities)
                // Each root is masked right after it is drawn, before the next root is drawn on
                // top.
                VideoSequenceFactory.drawChangedRects(bitmap, sensitive, emptyMap())
            }
            return VideoSequenceFactory.scaleBitmap(bitmap, captureBitmapSize)
        } finally {
            busy.set(false)
        }
    }
}
