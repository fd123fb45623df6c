/*
 * Sends every kind of custom event during an active recording, flushes, and reads the single
 * events upload from the fake server. The checks cover the upload path's session id, property
 * merging, timed-event durations and reasons, and screen events.
 */
package app.analytics

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sdk.core.internal.ServiceLocator
import testing.GameRun
import testing.waitFor

@RunWith(RobolectricTestRunner::class)
class EventsTest {

    private val game = GameRun()

    @After
    fun tearDown() = game.stop()

    @Test
    fun trackedEventsReachTheServerWithPropertiesDurationsAndReason() {
        game.core.setupWithOptions("key1", false, null, "native", null)
        game.core.startRecording()
        waitFor { game.core.isRecordingActive() }

        // A session property with false is merged into later events' props; purchase carries level
        // "3".
        game.core.trackSessionProperty("level", "3", false)
        game.core.trackEventWithProperties("purchase", "{\"item\":\"sword\"}")
        // Properties given at start (track) and at end (place) both end up in the event's props.
        val race = game.core.startEventObject("race", JSONObject().put("track", "a"))!!
        Thread.sleep(50)
        game.core.endEventObject(race, JSONObject().put("place", 1))
        val quest = game.core.startEventProperty("quest", "k", "v")!!
        // Ending a timed event with a reason stores that reason as the event's value.
        game.core.trackEventWithObject(quest, "abandoned", JSONObject())
        game.core.trackScreen("Menu")
        game.core.flushEvents()

        waitFor { game.server.calls("rec/events/").isNotEmpty() }
        val upload = game.server.calls("rec/events/").single()
        assertEquals(ServiceLocator.sessionHandler().currentSid, sidOf(upload.path))
        val events = org.json.JSONArray(upload.body)
        // `associateBy` keeps the last event for each name, so names must be unique in this test.
        val byName = (0 until events.length()).map { events.getJSONObject(it) }.associateBy { it.getString("name") }

        val purchase = byName.getValue("purchase").getJSONObject("props")
        assertEquals("sword", purchase.getString("item"))
        assertEquals("3", purchase.getString("level"))
        val raceEvent = byName.getValue("race")
        assertTrue(raceEvent.getLong("duration") >= 50)
        assertEquals(1, raceEvent.getJSONObject("props").getInt("place"))
        assertEquals("a", raceEvent.getJSONObject("props").getString("track"))
        assertEquals("abandoned", byName.getValue("quest").getString("value"))
        assertEquals("Menu", byName.getValue("Screen").getString("pageUrl"))
        assertEquals("url", byName.getValue("Screen").getString("type"))
        game.core.stopRecording()
    }

    /**
     * "rec/events/abc/" becomes "abc".
     */
    private fun sidOf(path: String) = path.removePrefix("rec/events/").trimEnd('/')
}
