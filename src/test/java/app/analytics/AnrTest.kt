/*
 * Checks that blocking the main thread for longer than the SDK's not-responding limit produces one
 * uploaded error event whose value holds the blocked thread's stack trace.
 */
package app.analytics

import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.GameRun
import testing.waitFor

@RunWith(RobolectricTestRunner::class)
class AnrTest {

    private val game = GameRun()

    @After
    fun tearDown() = game.stop()

    @Test
    fun aMainThreadBlockedPastTheLimitRecordsAnAnrWithItsTrace() {
        game.core.setupWithOptions("key1", false, null, "native", null)
        game.core.startRecording()
        waitFor { game.core.isRecordingActive() }
        // Robolectric runs the test on the main thread, so this sleep itself is the 10.5 s block
        // the SDK must detect.
        Thread.sleep(10_500)
        game.core.flushEvents()
        waitFor { game.server.calls("rec/events/").isNotEmpty() }
        val events = JSONArray(game.server.calls("rec/events/").last().body)
        // `single` fails when there is no such event and when there are several.
        val anr = (0 until events.length()).map { events.getJSONObject(it) }.single { it.getString("name") == "ApplicationNotResponding" }
        assertEquals("error", anr.getString("type"))
        // The trace includes this test method's frame, so the event must be built from the blocked
        // main thread's stack.
        assertTrue(anr.getString("value").contains("aMainThreadBlockedPastTheLimitRecordsAnAnrWithItsTrace"))
        game.core.stopRecording()
    }
}
