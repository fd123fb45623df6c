/*
 * Defines the frame rendering contract, plus a companion that picks the renderer for the current
 * SdkState rendering mode. The four renderers are lazy singletons, reused for every frame of their
 * mode. The busy flag is set by NativeRenderer while it draws and is read by others through
 * isBusy.
 */
package app.capture.overlay

import android.graphics.Bitmap
import android.view.View
import app.capture.overlay2.CaptureSize
import app.screen.SdkState
import app.ui.view.model.ScreenSize
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Turns the root views into one frame bitmap.
 */
abstract class FrameRenderer {

    abstract fun render(
        rootNodes: List<ViewTreeHolder.RootNode>,
        screenSize: ScreenSize,
        captureBitmapSize: CaptureSize,
        coveredPixelsMask: BooleanArray,
        maskedViews: List<WeakReference<View>>,
        unmaskedViews: List<WeakReference<View>>,
        ignoredActivities: List<Class<Any>>
    ): Bitmap

    companion object {
        /** Set while the native renderer draws a frame. */
        internal val busy = AtomicBoolean(false)

        /**
         * Lazy, so each renderer is built on first use and then shared by every later frame of its
         * mode.
         */
        private val noRendering by lazy { CachedBitmapRenderer() }
        private val wireframe by lazy { IconOverlayRenderer(false) }
        private val iconBlueprint by lazy { IconOverlayRenderer(true) }
        /**
         * renderer() falls back to this for any mode value not listed, "wireframe" and "blueprint"
         * share one instance.
         */
        private val native by lazy { NativeRenderer() }

        @JvmStatic
        fun isBusy(): Boolean = busy.get()

        /** The renderer of the current rendering mode. */
        @JvmStatic
        fun renderer(): FrameRenderer = when (SdkState.getInternalRenderingMode()) {
            "no_rendering" -> noRendering
            "wireframe", "blueprint" -> wireframe
            "icon_blueprint" -> iconBlueprint
            else -> native
        }
    }
}
