/*
 * Each test starts from cleared SdkState and collects every log line as "<aspect> <message>", so
 * the rules can be checked both by stored state and by what was logged.
 */
package sdk.core

import android.os.Bundle
import app.screen.SdkState
import com.smartlook.sdk.smartlook.LogListener
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The core API's rules that need no server: rendering mode, user identity, settings, logging. */
@RunWith(RobolectricTestRunner::class)
class CoreApiRulesTest {

    private val core = UnityCore()
    private val lines = ArrayList<String>()

    @Before
    fun listen() {
        SdkState.clearAll()
        core.setLogListener(object : LogListener {
            override fun log(aspect: Int, tag: String, message: String) {
                lines.add("$aspect $message")
            }
        })
        // Aspects 0 and -1 are enabled; the rendering mode line checked below is logged under -1.
        core.setLogOptions(listOf(0, -1))
    }

    @Test
    fun renderingModeRules() {
        core.setRenderingMethod("no_rendering", null)
        assertEquals("no_rendering", SdkState.getInternalRenderingMode())

        core.setRenderingMethod("wireframe", "blueprint")
        // Wireframe as the method is rejected with a log line, and the earlier mode stays.
        assertEquals("no_rendering", SdkState.getInternalRenderingMode())
        assertTrue(lines.any { it.endsWith("Wireframe rendering mode only allowed on Native and React!") })

        lines.clear()
        core.setRenderingMethod("native", "blueprint")
        assertTrue(lines.any { it.endsWith("Invalid combination of renderingMode and renderingModeOption!") })
        // Native with an option that does not combine with it logs an error, yet native is still
        // set.
        assertEquals("native", SdkState.getInternalRenderingMode())
        assertTrue(lines.contains("-1 Rendering mode: native"))

        core.setRenderingMethod("sketch", null)
        assertTrue(lines.any { it.endsWith("You have entered invalid rendering method!") })

        core.setRenderingMethod("native", null)
        core.startWithoutRendering()
        // startWithoutRendering switches to no_rendering. resumeRendering returns to the mode last
        // set with setRenderingMethod, so it stays on no_rendering when that was the mode set.
        assertEquals("no_rendering", SdkState.getInternalRenderingMode())
        core.resumeRendering()
        assertEquals("native", SdkState.getInternalRenderingMode())
        core.setRenderingMethod("no_rendering", null)
        core.resumeRendering()
        assertEquals("no_rendering", SdkState.getInternalRenderingMode())
    }

    @Test
    fun userIdentityIsStoredAndAChangeAsksForANewIdentify() {
        core.trackEventJson("u1", "{\"a\":1}")
        // No user is stored before setup is marked done.
        assertNull(SdkState.getSessionCustomUserId())

        core.setSetupDone(true)
        core.trackEventJson("u1", "{\"a\":1}")
        assertEquals("u1", SdkState.getSessionCustomUserId())
        assertEquals("{\"a\":1}", SdkState.getSessionCustomUserProps())

        SdkState.setIdentifyAlreadyDone(true)
        core.trackEventObject("u1", JSONObject("{\"a\":1}"))
        // The same user with equal properties keeps the identify-done flag; changed properties
        // clear it, so a new identify is needed.
        assertTrue(SdkState.isIdentifyAlreadyDone())
        core.trackEventJson("u1", "{\"a\":2}")
        assertFalse(SdkState.isIdentifyAlreadyDone())

        core.trackEventJson("u9", "not json")
        // Properties that are not JSON reject the whole call, so the user id stays u1.
        assertEquals("u1", SdkState.getSessionCustomUserId())

        core.trackEventBundle("u2", Bundle().apply { putString("plan", "gold") })
        assertEquals("u2", SdkState.getSessionCustomUserId())
        // A Bundle is stored as a JSON object of its entries.
        assertEquals("{\"plan\":\"gold\"}", SdkState.getSessionCustomUserProps())

        core.trackEventObject("u3", null)
        assertEquals("u3", SdkState.getSessionCustomUserId())
        // Null properties clear the stored ones, and repeating the same user with null keeps the
        // flag.
        assertNull(SdkState.getSessionCustomUserProps())
        SdkState.setIdentifyAlreadyDone(true)
        core.trackEventObject("u3", null)
        assertTrue(SdkState.isIdentifyAlreadyDone())
    }

    @Test
    fun settingsAreStoredOnlyAfterSetupAndOnlyForKnownTrackingModes() {
        core.setEnabledFlag(true)
        // The flag is ignored before setup is marked done.
        assertFalse(SdkState.isCrashlyticsEnabled())
        core.setSetupDone(true)
        core.setEnabledFlag(true)
        assertTrue(SdkState.isCrashlyticsEnabled())

        core.setEventTrackingMode("no_tracking")
        assertEquals("no_tracking", SdkState.getEventTrackingMode())
        core.setEventTrackingMode("FULL_TRACKING")
        // Only known mode names are accepted; the upper-case name is logged as invalid and the
        // earlier mode is kept.
        assertEquals("no_tracking", SdkState.getEventTrackingMode())
        assertTrue(lines.any { it.endsWith("Invalid event tracking mode: FULL_TRACKING!") })
    }

    @Test
    fun logListenerGetsTheEnabledAspectsUntilCleared() {
        core.setLogOptions(listOf(-1))
        core.isInitialized()
        // With only aspect -1 enabled, isInitialized logs nothing; with aspect 0 enabled, it logs
        // exactly one line.
        assertTrue(lines.isEmpty())

        core.setLogOptions(listOf(0))
        core.isInitialized()
        assertEquals(1, lines.size)

        core.clearLogListener()
        core.isInitialized()
        // After clearLogListener, nothing more reaches the listener.
        assertEquals(1, lines.size)
    }
}
