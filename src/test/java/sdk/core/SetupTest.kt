/*
 * Checks setup's key handling against a local RecordingServer. An empty key is logged and leaves
 * setup undone with the key still NOT_DEFINED. A beta_ key given to startWithApiKey is stored
 * without the prefix, sets the beta config and opens a session.
 */
package sdk.core

import app.screen.SdkState
import com.milelia.sdk.recorder.api.client.HttpClient
import com.smartlook.sdk.smartlook.LogListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import recordingserver.RecordingServer
import sdk.core.internal.BetaSettings
import sdk.core.internal.ServiceLocator

@RunWith(RobolectricTestRunner::class)
class SetupTest {

    private lateinit var server: RecordingServer

    @Before
    fun startServer() {
        server = RecordingServer.start()
        // From here on, the SDK's HTTP calls go to the local server.
        HttpClient.baseUrl = server.baseUrl
    }

    @After
    fun stopServer() = server.stop()

    @Test
    fun emptyKeyIsLoggedAndLeavesTheSdkUninitialised_validKeyIsStoredWithoutBetaPrefix() {
        val lines = ArrayList<String>()
        val core = UnityCore()
        core.setLogListener(object : LogListener {
            override fun log(aspect: Int, tag: String, message: String) {
                lines.add(message)
            }
        })
        core.setLogOptions(listOf(0))

        core.setupWithOptions("", true, null, "native", null)
        assertFalse(core.isSetupDone())
        assertTrue(lines.any { it.endsWith("api key cannot be empty!") })
        assertEquals("NOT_DEFINED", SdkState.getSettingKey())

        // A failed setup does not stop a later startWithApiKey from succeeding.
        core.startWithApiKey("beta_abc")
        assertTrue(core.isSetupDone())
        assertEquals("abc", SdkState.getSettingKey())
        assertNotNull(BetaSettings.betaConfig)
        assertTrue(ServiceLocator.sessionHandler().isSessionOpen())
        // Stopping here means no session stays open past the test.
        core.stopRecording()
    }
}
