/*
 * Follows one session from setup to stop. The check call carries the key without its beta_ prefix
 * and the user id, identify uses the vid, and init gives a non-empty sid and rid. A setup after
 * stop with another key neither changes the key nor opens a session.
 */
package sdk.core

import app.screen.SdkState
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sdk.core.internal.ServiceLocator
import testing.GameRun
import testing.waitFor

@RunWith(RobolectricTestRunner::class)
class RecordingSessionTest {

    private val game = GameRun()

    @After
    fun tearDown() = game.stop()

    @Test
    fun setupStartsASessionThatChecksIdentifiesAndInits_stopEndsIt() {
        game.core.trackEventObject("user-1", JSONObject().put("plan", "gold"))
        game.core.setupWithOptions("beta_key1", true, null, "native", null)

        waitFor { game.core.isRecordingActive() }
        val check = game.server.calls("rec/check/mobile/").single().json()
        assertEquals("key1", check.getString("key"))
        assertEquals("user-1", check.getString("uid"))
        val identify = game.server.calls("rec/identify/").single().json()
        // Identify must use the vid the check sent or, if it sent none, the stored vid.
        assertEquals(check.optString("vid", SdkState.getSdkSettingVid()), identify.getString("vid"))
        assertEquals("user-1", identify.getString("uid"))
        waitFor { SdkState.isIdentifyAlreadyDone() }
        val init = game.server.calls("rec/init/mobile/").single()
        assertEquals("key1", init.json().getString("key"))
        assertEquals(SdkState.getSdkSettingVid(), init.json().getString("vid"))
        assertTrue(SdkState.getSdkInitResponse()!!.sid!!.isNotEmpty())
        assertTrue(SdkState.getSdkInitResponse()!!.rid!!.isNotEmpty())

        game.core.stopRecording()
        assertFalse(game.core.isRecordingActive())

        game.core.setupWithOptions("other", true, null, "native", null)
        // Setup is not repeated: the key stays key1, no session opens and no second check is made.
        assertEquals("key1", SdkState.getSettingKey())
        assertFalse(ServiceLocator.sessionHandler().isSessionOpen())
        assertEquals(1, game.server.calls("rec/check/").size)
    }
}
