/*
 * Records taps, focus changes, intercepted network calls and view changes, then reads them back
 * from the body of the fake server's events upload. Each test starts a recording in full tracking
 * mode. `flushed` forces an upload and returns only the newest one, so several flushes in one test
 * each see their own events.
 */
package app.analytics

import android.os.SystemClock
import android.view.MotionEvent
import app.analytics.intercept.NetworkInterceptor
import app.analytics.request.NetworkCall
import app.capture.overlay2.ViewOffsets
import app.screen.SdkState
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.GameRun
import testing.waitFor

/** Interactions, network calls and view changes: the events that are not custom ones. */
@RunWith(RobolectricTestRunner::class)
class DataEventsTest {

    private val game = GameRun()

    /**
     * Number of flushes made so far in this test.
     */
    private var uploads = 0

    /** The events that reach the server with the next flush. */
    private fun flushed(): List<JSONObject> {
        game.core.flushEvents()
        // `flushed` waits until the server holds exactly `uploads` event calls. On the second
        // flush it waits for two, so it cannot read the first upload again.
        uploads++
        waitFor { game.server.calls("rec/events/").size == uploads }
        // The upload body is a JSON array of event objects.
        val events = JSONArray(game.server.calls("rec/events/").last().body)
        return (0 until events.length()).map { events.getJSONObject(it) }
    }

    @Before
    fun start() {
        // The mode is set before setup, so interactions are recorded from the start.
        SdkState.setEventTrackingMode("full_tracking")
        game.core.setupWithOptions("key1", false, null, "native", null)
        game.core.startRecording()
        waitFor { game.core.isRecordingActive() }
    }

    @After
    fun tearDown() {
        game.core.stopRecording()
        game.stop()
    }

    private fun tap(x: Float, y: Float) {
        // Down and up share one timestamp and no meta state, which is enough for a click.
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // Dispatching to the decor view sends the touch through the whole window, as a real
            // tap would.
            game.activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
        }
    }

    @Test
    fun clicksAndFocusChangesOfTheActivityAreRecordedWithTheViewsRectIdAndNames() {
        // Screen bounds of the button, so the tap lands on its centre, and the expected rect for
        // the click event.
        val button = ViewOffsets.boundsOf(game.activity.button)
        tap(button.exactCenterX(), button.exactCenterY())
        // Without this, `requestFocus` on the button would fail in touch mode and no focus change
        // would be recorded.
        game.activity.button.isFocusableInTouchMode = true
        // Focus moves from the EditText to the button, which should yield focus_exit for one and
        // focus_start for the other.
        game.activity.input.requestFocus()
        game.activity.button.requestFocus()

        val events = flushed().filter { it.getString("type") == "interaction" }
        val click = JSONObject(events.first { it.getString("name") == "click" }.getString("value"))
        assertEquals("Button", click.getString("viewName"))
        assertEquals("GameActivity", click.getString("activity"))
        // The click's rect carries the view's left edge as x and its width as w.
        assertEquals(button.left, click.getJSONObject("rect").getInt("x"))
        assertEquals(button.width(), click.getJSONObject("rect").getInt("w"))
        assertTrue(events.any { it.getString("name") == "focus_exit" && it.getString("value").contains("EditText") })
        assertTrue(events.any { it.getString("name") == "focus_start" && it.getString("value").contains("Button") })

        // In this mode taps must no longer produce interaction events.
        SdkState.setEventTrackingMode("ignore_user_interaction")
        tap(button.exactCenterX(), button.exactCenterY())
        // The marker gives the flush an event to send, so an upload reaches the server.
        game.core.sendEventProperty("marker", "k", "v")
        assertTrue(flushed().none { it.getString("type") == "interaction" })
    }

    @Test
    fun networkCallsAreRecordedOnlyWhenTheServerAsksForThem() {
        val call = NetworkCall("https://example.test/api", "GET", 200)
        // Start 1 000 and end 1 250 give the duration of 250 asserted below.
        NetworkInterceptor().interceptOk(1_000, 1_250, call)
        game.core.sendEventProperty("marker", "k", "v")
        // With the server options' default, network calls are dropped.
        assertTrue(flushed().none { it.getString("type") == "network" })

        // `getOptions()` is non-null only after setup; `copy` changes just the network flag.
        SdkState.setOptions(SdkState.getOptions()!!.copy(recordNetwork = true))
        NetworkInterceptor().interceptOk(1_000, 1_250, call)
        NetworkInterceptor().interceptError(2_000, 2_100, call.copy(statusCode = 500))
        val network = flushed().filter { it.getString("type") == "network" }.map { JSONObject(it.getString("value")) }
        // The results keep their call order: the ok call first, then the error.
        assertEquals(listOf("ok", "error"), network.map { it.getString("result") })
        assertEquals(250, network[0].getLong("duration"))
        assertEquals(500, network[1].getInt("statusCode"))
    }

    @Test
    fun viewChangesAreScreenEventsWithTheirDurationOnExit() {
        game.core.trackViewChange("Shop", "activity", "start")
        // The 40 ms gap sets the minimum duration expected on the exit event.
        Thread.sleep(40)
        game.core.trackViewChange("Shop", "activity", "exit")
        val views = flushed().filter { it.getString("name") == "Screen" }
        // Start and exit become types url and url_exit under the name Screen and share one id,
        // which pairs them.
        assertEquals(listOf("url", "url_exit"), views.map { it.getString("type") })
        assertEquals(listOf("Shop", "Shop"), views.map { it.getString("pageUrl") })
        assertEquals(views[0].getString("id"), views[1].getString("id"))
        assertTrue(views[1].getLong("duration") >= 40)
        assertEquals("activity", views[0].getJSONObject("props").getString("type"))
    }
}
