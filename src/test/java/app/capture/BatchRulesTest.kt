/*
 * Checks two capture rules. Handling a frame that is not kept deletes only that record's frame
 * file. Starting a new batch on the same screen leaves exactly one live pending capture task.
 */
package app.capture

import app.capture.session.VideoCapture
import app.screen.FileUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import sdk.core.internal.ServiceLocator
import testing.GameRun
import java.io.File
import java.util.concurrent.Future

/** A frame that is not kept is deleted alone; a new batch on the same screen has one capture task. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BatchRulesTest {

    private val game = GameRun()

    @After
    fun tearDown() = game.stop()

    @Test
    fun aFrameNotKeptIsDeletedAlone_aNewBatchOnTheSameScreenReplacesTheRunningCapture() {
        val capture = ServiceLocator.videoCapture()
        // Record "0" and record "1" of session s1 each hold a file named 0.jpg.
        val frame = File(FileUtils.sessionFiles(true, false, "s1", "0"), "0.jpg").apply { parentFile!!.mkdirs(); writeText("0") }
        val other = File(FileUtils.sessionFiles(true, false, "s1", "1"), "0.jpg").apply { parentFile!!.mkdirs(); writeText("1") }
        // Only record "0"'s 0.jpg goes; the same-named file in record "1" stays.
        capture.handleFrame("s1", true, 0)
        assertFalse(frame.exists())
        assertTrue(other.exists())

        game.recordFirstFrame()
        // Lets the running capture go on for over two seconds before the new batch starts.
        Thread.sleep(2_100)
        capture.startNewRecording(false)
        // `pendingFrames` is private and is read by reflection; cancelled futures are ignored, so
        // only one task may still be live.
        val futures = VideoCapture::class.java.getDeclaredField("pendingFrames").apply { isAccessible = true }.get(capture)
        assertEquals(1, (futures as List<*>).count { !(it as Future<*>).isCancelled })
        game.core.stopRecording()
    }
}
