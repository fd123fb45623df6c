/*
 * Checks the pure geometry used by capture: the video size fitted to the screen's aspect ratio,
 * the merging of the changed-rect overlay, and where ImageFitter places an image inside an
 * ImageView for each scale type.
 */
package app.capture

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import app.capture.overlay2.CaptureSize
import app.capture.overlay2.VideoSequenceFactory
import app.screen.ImageFitter
import app.ui.view.model.ScreenSize
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CaptureGeometryTest {

    @Test
    fun fitVideoSizeKeepsTheContentRatioAlignedTo16() {
        // With 90 the screen's own ratio is kept: 1080:2400 fitted to 1280 high gives 576 wide.
        assertEquals(CaptureSize(576, 1280), VideoSequenceFactory.fitVideoSize(CaptureSize(720, 1280), 90, ScreenSize(1080, 2400)))
        // With 0 the sides are taken the other way round: 2400:1080 fitted to 720 wide gives 324
        // high, and 320 is the nearest multiple of 16.
        assertEquals(CaptureSize(720, 320), VideoSequenceFactory.fitVideoSize(CaptureSize(720, 1280), 0, ScreenSize(1080, 2400)))
        // 1000:580 fitted to 335 wide gives about 194 high; the nearest multiples of 16 give 336
        // by 192.
        assertEquals(CaptureSize(336, 192), VideoSequenceFactory.fitVideoSize(CaptureSize(335, 1000), 90, ScreenSize(1000, 580)))
    }

    @Test
    fun changedRectsOfTheSameViewAreMergedIntoOne() {
        val context = RuntimeEnvironment.getApplication()
        val first = VideoSequenceFactory.ViewMapKey(View(context))
        val second = VideoSequenceFactory.ViewMapKey(View(context))
        VideoSequenceFactory.setOverlayColor(Color.RED)
        val bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        // The first view has rects in both maps, (0,0)-(10,10) and (20,20)-(30,30), so one merged
        // rect spans both and the pixel at 15,15 between them is red. The second view appears in
        // one map only, and its own rect covers 85,85.
        VideoSequenceFactory.drawChangedRects(bitmap,
            mapOf(first to Rect(0, 0, 10, 10), second to Rect(80, 80, 90, 90)),
            mapOf(first to Rect(20, 20, 30, 30)))
        assertEquals(Color.RED, bitmap.getPixel(15, 15))
        assertEquals(Color.RED, bitmap.getPixel(85, 85))
        // Untouched pixels keep the new bitmap's transparent 0.
        assertEquals(0, bitmap.getPixel(50, 50))
    }

    /**
     * Sizes an image of width by height into a 100 by 100 view whose visible rect is the whole
     * view. The size is passed in because a ColorDrawable has no intrinsic size.
     */
    private fun imageRect(scaleType: ImageView.ScaleType, width: Int, height: Int): Rect? {
        val view = ImageView(RuntimeEnvironment.getApplication()).apply {
            this.scaleType = scaleType
            setImageDrawable(ColorDrawable(Color.BLUE))
        }
        return ImageFitter.computeFitRect(width, height, Rect(0, 0, 100, 100), Rect(0, 0, 100, 100), view)
    }

    @Test
    fun imageFitterPlacesTheImageByScaleType() {
        assertEquals(Rect(0, 0, 100, 100), imageRect(ImageView.ScaleType.FIT_XY, 200, 100))
        // 200 by 100 scaled by 0.5 becomes 100 by 50, centred vertically at y 25.
        assertEquals(Rect(0, 25, 100, 75), imageRect(ImageView.ScaleType.FIT_CENTER, 200, 100))
        assertEquals(Rect(0, 0, 100, 50), imageRect(ImageView.ScaleType.FIT_START, 200, 100))
        assertEquals(Rect(0, 50, 100, 100), imageRect(ImageView.ScaleType.FIT_END, 200, 100))
        assertEquals(Rect(0, 0, 100, 100), imageRect(ImageView.ScaleType.CENTER_CROP, 200, 100))
        // CENTER_INSIDE scales only down: 400 by 200 shrinks to 100 by 50, while 40 by 20 stays
        // unscaled and is centred at 30,40.
        assertEquals(Rect(0, 25, 100, 75), imageRect(ImageView.ScaleType.CENTER_INSIDE, 400, 200))
        assertEquals(Rect(30, 40, 70, 60), imageRect(ImageView.ScaleType.CENTER_INSIDE, 40, 20))
        // CENTER never scales; 20 by 20 is centred at 40,40.
        assertEquals(Rect(40, 40, 60, 60), imageRect(ImageView.ScaleType.CENTER, 20, 20))
        val outside = ImageView(RuntimeEnvironment.getApplication()).apply { scaleType = ImageView.ScaleType.CENTER }
        // A visible rect of (0,0)-(30,30) misses the centred image at 40..60, so no rect is
        // returned.
        assertNull(ImageFitter.computeFitRect(20, 20, Rect(0, 0, 100, 100), Rect(0, 0, 30, 30), outside))
    }
}
