/*
 * Checks that a stored referrer and its source reach the server in the update call. The
 * forced-update flag must survive a refused update and be cleared only after a later session's
 * update is accepted.
 */
package app.session

import android.os.Looper
import app.screen.SdkState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.GameRun
import testing.waitFor

@RunWith(RobolectricTestRunner::class)
class ReferrerUpdateTest {

    private val game = GameRun()

    @After
    fun tearDown() = game.stop()

    @Test
    fun aForcedReferrerIsSentWithTheSessionAndClearedOnlyOnSuccess() {
        SdkState.setReferrer("utm_source=shop", "install_referrer")
        game.server.refusedPaths.add("rec/update/")
        game.core.setupWithOptions("key1", true, null, "native", null)
        waitFor { game.server.calls("rec/update/").size == 1 }
        // Idling runs main-thread work posted after the refusal before the flag is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(SdkState.isReferrerUpdateForced())
        game.core.stopRecording()

        game.server.refusedPaths.clear()
        game.core.startRecording()
        waitFor { !SdkState.isReferrerUpdateForced() }
        // Index 1 is the accepted update; it must carry the stored vid and the sid of the current
        // init response.
        val update = game.server.calls("rec/update/")[1].json()
        assertEquals("utm_source=shop", update.getString("referer"))
        assertEquals("install_referrer", update.getString("referer_source"))
        assertEquals(SdkState.getSdkSettingVid(), update.getString("vid"))
        assertEquals(SdkState.getSdkInitResponse()!!.sid, update.getString("sid"))
        game.core.stopRecording()
        assertFalse(SdkState.isReferrerUpdateForced())
    }
}
