/*
 * Records the test activity with red masking, then decodes a saved frame to check that the
 * EditText is masked and the button is not. It then checks the batch config, the upload of every
 * file in the batch under the current session id with a record id, and the removal of the record
 * folder afterwards.
 */
package app.capture

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.View
import app.capture.overlay2.ViewOffsets
import app.screen.FileUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import sdk.core.internal.ServiceLocator
import testing.GameRun
import testing.waitFor
import java.io.File

/** The colour of the frame pixel at the centre of [view]. */
fun Bitmap.colorAt(view: View): Int {
    val bounds = ViewOffsets.boundsOf(view)
    val root = view.rootView
    // Maps the view centre from root-view pixels to frame pixels. With a 1080-wide root, a
    // 540-wide frame and centre x 300, this gives 150. The multiplication comes before the integer
    // division.
    return getPixel(bounds.centerX() * width / root.width, bounds.centerY() * height / root.height)
}

/**
 * Loose thresholds allow for JPEG compression shifting the red.
 */
fun isRed(color: Int) = Color.red(color) > 180 && Color.green(color) < 90 && Color.blue(color) < 90

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CaptureTest {

    private val game = GameRun()

    @After
    fun tearDown() = game.stop()

    @Test
    fun aRecordingWritesMaskedFramesAndUploadsThemWithTheirBatchConfig() {
        game.core.setMaskColor(Color.RED)
        val record = game.recordFirstFrame()
        // Waiting for a second frame ensures a frame written after layout is checked.
        waitFor { File(record, "1.jpg").exists() }

        val bytes = File(record, "1.jpg").readBytes()
        val frame = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertTrue(isRed(frame.colorAt(game.activity.input)))
        assertTrue(!isRed(frame.colorAt(game.activity.button)))

        game.core.stopRecording()
        val config = File(record, "config.txt").readText()
        // Each frame is listed as a fileName line followed by its duration.
        assertTrue(config.contains("fileName '0.jpg'\nduration ") && config.contains("fileName '1.jpg'"))
        waitFor { game.server.calls("rec/batch/").isNotEmpty() }
        val batch = game.server.calls("rec/batch/").single()
        assertTrue(batch.files.containsAll(listOf("0.jpg", "1.jpg", "config.txt", "config.json")))
        assertEquals(ServiceLocator.sessionHandler().currentSid, batch.path.removePrefix("rec/batch/").trimEnd('/'))
        assertNotEquals(null, batch.query["rid"])
        // The record folder is removed once its batch has been uploaded.
        waitFor { !record.exists() }
    }
}
