/*
 * Checks that identify is sent once per user. A second session for the same user only inits again,
 * and a session after the user changes sends a new identify with the new uid.
 */
package sdk.core

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.GameRun
import testing.waitFor

@RunWith(RobolectricTestRunner::class)
class IdentifyOnceTest {

    private val game = GameRun()

    @After
    fun tearDown() = game.stop()

    @Test
    fun identifyIsSentOnceForAUserAndAgainAfterTheUserChanged() {
        // The user is set before setup, so the first session identifies it.
        game.core.trackEventObject("user-1", null)
        game.core.setupWithOptions("key1", true, null, "native", null)
        waitFor { game.core.isRecordingActive() && game.server.calls("rec/identify/").size == 1 }
        game.core.stopRecording()

        game.core.startRecording()
        // Identify calls are counted once the second session has reached init.
        waitFor { game.server.calls("rec/init/").size == 2 }
        assertEquals(1, game.server.calls("rec/identify/").size)
        game.core.stopRecording()

        game.core.trackEventObject("user-2", JSONObject().put("level", 3))
        game.core.startRecording()
        waitFor { game.server.calls("rec/identify/").size == 2 }
        assertEquals("user-2", game.server.calls("rec/identify/")[1].json().getString("uid"))
        game.core.stopRecording()
    }
}
