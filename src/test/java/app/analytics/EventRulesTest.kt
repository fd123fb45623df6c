/*
 * Checks when custom events are tracked, how global properties merge into them, how timed events
 * end, and when pending events spill to disk. Results are read straight from the tracking
 * component through the current session name and index, not from uploads. Each test runs setup,
 * starts a recording and waits for it to become active before sending events, except where the
 * inactive phase itself is under test.
 */
package app.analytics

import app.screen.FileUtils
import app.screen.SdkState
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sdk.core.internal.ServiceLocator
import testing.GameRun
import testing.waitFor

/** Which events are tracked and with what, read back through getSessionCustomEvents. */
@RunWith(RobolectricTestRunner::class)
class EventRulesTest {

    private val game = GameRun()
    /**
     * These are the same shared instances the SDK uses, taken from the locator.
     */
    private val sessionHandler = ServiceLocator.sessionHandler()
    private val tracker = ServiceLocator.trackingHandler()

    @After
    fun tearDown() = game.stop()

    /**
     * Pending events of the current session index, held by the tracker.
     */
    private fun tracked() = tracker.getSessionCustomEvents(sessionHandler.sessionName, sessionHandler.sessionIndex)

    @Test
    fun eventsAreTrackedWithoutASessionOrInAnActiveOneInATrackingMode() {
        game.core.setupWithOptions("key1", false, null, "native", null)
        assertFalse(sessionHandler.isSessionOpen())
        game.core.startRecording()
        // `startRecording` opens the session at once, but it becomes active only later; an event
        // sent in between is dropped.
        assertTrue(sessionHandler.isSessionOpen() && !sessionHandler.isSessionActive())
        game.core.sendEventProperty("early", "k", "v")
        assertTrue(tracked().isEmpty())

        waitFor { game.core.isRecordingActive() }
        game.core.sendEventProperty("open", "k", "v")
        assertEquals(listOf("open"), tracked().map { it.name })

        // In no_tracking mode plain events are dropped and `startEventObject` returns null instead
        // of an id.
        game.core.setEventTrackingMode("no_tracking")
        game.core.sendEventProperty("muted", "k", "v")
        assertNull(game.core.startEventObject("timed", JSONObject()))
        game.core.setEventTrackingMode("ignore_user_interaction")
        game.core.sendEventProperty("allowed", "k", "v")
        // Only "allowed" is listed, so "open" is no longer among the pending events and "muted"
        // was never added.
        assertEquals(listOf("allowed"), tracked().map { it.name })

        game.core.stopRecording()
        game.core.sendEventProperty("after", "k", "v")
        // After stop, events are tracked again without an active session.
        assertEquals(listOf("after"), tracked().map { it.name })
    }

    @Test
    fun propertiesMergeByScopeAndOverride() {
        game.core.setupWithOptions("key1", false, null, "native", null)
        game.core.startRecording()
        waitFor { game.core.isRecordingActive() }
        // With false, keys go to the immutable set and the first value wins: a stays 1 and b is
        // added. With true, the mutable set takes the latest value, so c ends at 2.
        game.core.trackSessionObject(JSONObject().put("a", 1).put("b", 1), false)
        game.core.trackSessionObject(JSONObject().put("a", 2), false)
        game.core.trackSessionObject(JSONObject().put("c", 1), true)
        game.core.trackSessionObject(JSONObject().put("c", 2), true)
        assertEquals("{\"a\":1,\"b\":1}", SdkState.getGlobalImmutableProps())
        assertEquals("{\"c\":2}", SdkState.getGlobalProps())

        // The event's own a=9 overrides the global a=1, and the mutable c=2 is merged in.
        game.core.sendEventObject("e", JSONObject().put("a", 9))
        val props = tracked().single().properties!!
        assertEquals(9, props.getInt("a"))
        assertEquals(2, props.getInt("c"))

        ServiceLocator.trackingHandler().removeProperty("b")
        assertEquals("{\"a\":1}", SdkState.getGlobalImmutableProps())
        // After reset, the next event carries no properties at all, so the remaining immutable a
        // is no longer merged either.
        ServiceLocator.trackingHandler().reset()
        assertNull(SdkState.getGlobalProps())
        game.core.sendEventObject("f", JSONObject())
        assertEquals(0, tracked().single().properties!!.length())
        game.core.stopRecording()
    }

    @Test
    fun timedEventsRecordTheirDurationOrReasonAndUnknownIdsDoNothing() {
        game.core.setupWithOptions("key1", false, null, "native", null)
        game.core.startRecording()
        waitFor { game.core.isRecordingActive() }
        val id = game.core.startEventProperty("race", "k", "v")!!
        Thread.sleep(30)
        // The first end records the event. The second end with the same id and the end with an
        // unknown id add nothing, hence `single`.
        game.core.endEventProperty(id, "place", "1")
        game.core.endEventProperty(id, "place", "2")
        game.core.endEventProperty("unknown", "place", "3")
        val race = tracked().single()
        assertTrue(race.duration >= 30)
        // An event ended normally has an empty value; a reason is stored in value instead.
        assertEquals("", race.value)

        val other = game.core.startEventWithBundle("quest", null)!!
        game.core.trackEventValue(other, "timeout")
        assertEquals("timeout", tracked().single().value)

        game.core.startEvent("a")
        game.core.startEvent("b")
        // Each still-open timed event ends with this reason as its value, here both "a" and "b".
        tracker.cancelAllTimedEvents("app closed")
        assertEquals(listOf("app closed", "app closed"), tracked().map { it.value })
        game.core.stopRecording()
    }

    @Test
    fun pastOneHundredPendingEventsTheyAreWrittenToTheRecordsEventsFile() {
        game.core.setupWithOptions("key1", false, null, "native", null)
        game.core.startRecording()
        waitFor { game.core.isRecordingActive() }
        val file = FileUtils.analyticsFile(true, sessionHandler.sessionName, sessionHandler.getMemoryCachedSession("").sessionKey)
        // A hundred pending events stay in memory and no file is written.
        repeat(100) { game.core.sendEventProperty("e$it", "k", "v") }
        assertTrue(!file.exists())
        // The 101st event pushes the count past one hundred and writes all 101 to the record's
        // events file.
        game.core.sendEventProperty("e100", "k", "v")
        assertTrue(file.exists())
        assertEquals(101, FileUtils.readEvents(file).size)
        game.core.stopRecording()
    }
}
