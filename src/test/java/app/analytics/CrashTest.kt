/*
 * Checks that an uncaught exception during recording finalises the open record on disk and keeps
 * the pending events. It also checks that nothing is uploaded and that the exception is still
 * handed to the handler installed before the SDK.
 */
package app.analytics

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
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CrashTest {

    private val game = GameRun()

    @After
    fun tearDown() = game.stop()

    @Test
    fun aCrashClosesTheRecordWithoutUploadAndIsHandedOn() {
        var handedOn: Throwable? = null
        // Set before recording starts, so any handler the SDK installs later finds this one as the
        // previous handler and can forward to it.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn = e }
        val record = game.recordFirstFrame()
        val sessionName = ServiceLocator.sessionHandler().sessionName
        game.core.sendEventProperty("before-crash", "k", "v")

        val crash = IllegalStateException("boom")
        // Calling the current default handler directly simulates an uncaught exception without
        // ending the test thread.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)

        assertEquals(crash, handedOn)
        // The record's config already lists frame 0, so the crash path writes it out.
        assertTrue(File(record, "config.txt").readText().contains("fileName '0.jpg'"))
        assertTrue(File(record, "config.json").exists())
        // Events sent before the crash are persisted in the analytics folder for record "0".
        val events = FileUtils.readEvents(FileUtils.analyticsFolder(true, sessionName, "0"))
        assertTrue(events.any { it.name == "before-crash" })
        // The 300 ms pause gives any asynchronous upload time to reach the fake server before the
        // test asserts that none did.
        Thread.sleep(300)
        assertTrue(game.server.calls("rec/batch/").isEmpty() && game.server.calls("rec/events/").isEmpty())
    }
}
