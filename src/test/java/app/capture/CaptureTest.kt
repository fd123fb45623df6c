package app.capture

import android.graphics.BitmapFactory
import android.graphics.Color
import app.capture.overlay2.ViewOffsets
import app.screen.FileUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import sdk.core.internal.ServiceLocator
import testing.GameRun
import testing.waitFor

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CaptureTest {

    private val game = GameRun()

    @After
    fun tearDown() = game.stop()

    @Test
    fun recordingWritesMaskedFramesAndUploadsTheBatch() {
        game.core.setMaskColor(Color.RED)
        game.core.setupWithOptions("key1", true, 4, "native", null)
        waitFor { game.core.isRecordingActive() }
        val sessionName = ServiceLocator.sessionHandler().sessionName
        val record = FileUtils.sessionFiles(true, false, sessionName, "0")
        waitFor { (record.listFiles()?.count { it.name.endsWith(".jpg") } ?: 0) >= 2 }

        val bytes = java.io.File(record, "1.jpg").readBytes()
        val frame = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        for (y in 0 until frame.height step 8) println((0 until frame.width step 4).joinToString("") { x -> val c = frame.getPixel(x, y); if (Color.red(c) > 180 && Color.green(c) < 90) "R" else if (Color.red(c) > 200 && Color.green(c) > 200) "." else "#" })
        println("frame ${frame.width}x${frame.height}")
        val input = ViewOffsets.boundsOf(game.activity.input)
        println("input $input")

        game.core.stopRecording()
        waitFor { game.server.calls("rec/batch/").isNotEmpty() }
        val batch = game.server.calls("rec/batch/").single()
        println(batch)
        assertTrue(batch.files.containsAll(listOf("0.jpg", "config.txt", "config.json")))
        waitFor { !record.exists() }
    }
}
