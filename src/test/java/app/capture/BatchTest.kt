/*
 * Checks that opening another activity during a recording closes and uploads the current batch as
 * record "0". It then checks that capture goes on in record "1", which gets its own init call,
 * frames and record id, and that stopping uploads it as the second batch.
 */
package app.capture

import android.app.Activity
import app.screen.FileUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import sdk.core.internal.ServiceLocator
import testing.GameRun
import testing.waitFor
import java.io.File

/**
 * An empty activity whose start counts as a screen change.
 */
class ShopActivity : Activity()

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BatchTest {

    private val game = GameRun()

    @After
    fun tearDown() = game.stop()

    @Test
    fun aScreenChangeClosesTheBatchAndTheNextScreenGoesToANewRecord() {
        game.recordFirstFrame()
        val sessionName = ServiceLocator.sessionHandler().sessionName
        Thread.sleep(2_100)

        // `setup` drives the activity through create, start and resume.
        Robolectric.buildActivity(ShopActivity::class.java).setup()
        waitFor { game.server.calls("rec/batch/").isNotEmpty() }
        val batch = game.server.calls("rec/batch/").single()
        assertEquals("0", batch.query["record"])
        // The closed batch carries its frame and both config files.
        assertTrue(batch.files.containsAll(listOf("0.jpg", "config.txt", "config.json")))

        // The second init call for the new record uses the current sid.
        waitFor { game.server.calls("rec/init/").size == 2 }
        val sid = ServiceLocator.sessionHandler().currentSid
        assertEquals(sid, game.server.calls("rec/init/")[1].query["sid"])
        waitFor { File(FileUtils.sessionFiles(true, false, sessionName, "1"), "0.jpg").exists() }
        // Record "1" needs its first frame and a record id before stopping, so the final upload
        // has something to send.
        waitFor { ServiceLocator.sessionHandler().getRecord("1")?.rid != null }
        game.core.stopRecording()
        waitFor { game.server.calls("rec/batch/").size == 2 }
        assertEquals("1", game.server.calls("rec/batch/")[1].query["record"])
    }
}
