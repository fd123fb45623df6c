/*
 * Checks, with native graphics, how frames are drawn: which views native rendering masks, which
 * renderer each rendering mode selects, and that a web view script result that is not an array
 * gives no rects. frame() renders every window root at the size of their computed bounds, using
 * the session handler's current mask and whitelist lists, so each masking call made through core
 * shows in the next frame.
 */
package app.capture

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.view.ViewGroup
import android.webkit.WebView
import app.capture.overlay.CachedBitmapRenderer
import app.capture.overlay.FrameRenderer
import app.capture.overlay.IconOverlayRenderer
import app.capture.overlay.NativeRenderer
import app.capture.overlay2.CaptureSize
import app.capture.overlay2.VideoSequenceFactory
import app.screen.SdkState
import app.screen.WebViewRects
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import sdk.core.UnityCore
import sdk.core.internal.ServiceLocator
import testing.GameActivity
import testing.waitFor
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RenderingTest {

    /**
     * setup() runs the activity to visible, so its window is among the roots frame() collects.
     */
    private val activity = Robolectric.buildActivity(GameActivity::class.java).setup().get()
    private val core = UnityCore()
    private val sessionHandler = ServiceLocator.sessionHandler()

    private fun frame(): Bitmap {
        // The predicate accepts every root; the session's rootFilter is used only in the exclusion
        // check at the end.
        val roots = ServiceLocator.nativeScreenshotHandler().collectRoots { true }
        val screen = VideoSequenceFactory.computeBounds(roots)
        return FrameRenderer.renderer().render(roots, screen, CaptureSize(screen.width, screen.height),
            BooleanArray(roots.size) { true }, sessionHandler.getBlacklistedViews(),
            sessionHandler.getWhitelistedViews(), sessionHandler.getBlacklistedClasses())
    }

    @Test
    fun nativeFramesCoverSensitiveViewsWithTheMaskColour() {
        core.setRenderingMethod("native", null)
        core.setMaskColor(Color.RED)
        // By default the EditText, which holds text, is expected under the mask and the plain
        // button is not.
        assertTrue(isRed(frame().colorAt(activity.input)))
        assertFalse(isRed(frame().colorAt(activity.button)))

        core.maskView(activity.button)
        core.unmaskView(activity.input)
        assertTrue(isRed(frame().colorAt(activity.button)))
        assertFalse(isRed(frame().colorAt(activity.input)))

        // trackViewVisible is expected to override the earlier maskView, and ignoreView to mask
        // the input again after unmaskView.
        core.trackViewVisible(activity.button)
        core.ignoreView(activity.input)
        assertFalse(isRed(frame().colorAt(activity.button)))
        assertTrue(isRed(frame().colorAt(activity.input)))

        // Excluding the activity class makes the session's root filter reject its window, so no
        // roots are left to record.
        core.excludeActivity(GameActivity::class.java)
        assertTrue(ServiceLocator.nativeScreenshotHandler().collectRoots(sessionHandler.rootFilter()).isEmpty())
    }

    @Test
    fun theRendererFollowsTheRenderingMode() {
        core.setRenderingMethod("native", null)
        assertTrue(FrameRenderer.renderer() is NativeRenderer)
        core.setRenderingMethod("no_rendering", null)
        assertTrue(FrameRenderer.renderer() is CachedBitmapRenderer)
        // no_rendering draws no views, so the centre of its frame is expected to be plain white.
        val blank = frame()
        assertEquals(Color.WHITE, blank.getPixel(blank.width / 2, blank.height / 2))
        for (mode in listOf("wireframe", "blueprint", "icon_blueprint")) {
            // These internal modes are set on SdkState directly, and each one selects the icon
            // overlay renderer.
            SdkState.setInternalRenderingMode(mode)
            assertTrue(FrameRenderer.renderer() is IconOverlayRenderer)
        }
        SdkState.setInternalRenderingMode("blueprint")
        val wireframe = frame()
        val inside = wireframe.colorAt(activity.button)
        assertTrue(Color.blue(inside) > Color.red(inside))
    }

    @Test
    fun aWebViewScriptResultThatIsNoArrayGivesNoRects() {
        val webView = WebView(activity).apply { settings.javaScriptEnabled = true }
        activity.addContentView(webView, ViewGroup.LayoutParams(100, 100))
        // collectRects runs on its own thread because it waits for the script's callback, which
        // this thread delivers; get() waits up to 5 s.
        val rects = Executors.newSingleThreadExecutor().submit<List<Rect>> { WebViewRects.collectRects(webView) }
        waitFor { shadowOf(webView).lastEvaluatedJavascriptCallback != null }
        // evaluateJavascript reports a null script result as the string "null", which is not a
        // JSON array, so the list must be empty.
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("null")
        assertTrue(rects.get(5, TimeUnit.SECONDS).isEmpty())
    }
}
