/*
 * Declares a one-screen game activity and a Robolectric test that drives one recording session
 * from start to upload against the local RecordingServer. The test points HttpClient at the
 * server, builds GameScreen and tracks events through UnityCore. It uses runLooperUntil to wait
 * for recording to start, for three JPEG frames and, after stopRecording, for both upload
 * endpoints to be called. It then prints every call the server saw, sends an install-referrer
 * broadcast and prints the referrer and the signature check result.
 */
package example

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.capture.overlay2.ViewOffsets
import app.screen.FileUtils
import beltaren.appon.com.anitimodhack.ApkHackHelper
import com.milelia.sdk.recorder.api.client.HttpClient
import com.unity3d.player.UnityPlayer
import net.brivevio.unilocalnotification.AppOnInstallReceiver
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import recordingserver.RecordingServer
import sdk.core.UnityCore
import sdk.core.internal.ServiceLocator

/** The game's one screen. */
class GameScreen : Activity() {
    /**
     * Set only in onCreate; the test reads screen.play after setup(), and reading it before
     * onCreate throws UninitializedPropertyAccessException.
     */
    lateinit var play: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        play = Button(this).apply { text = "Play" }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(EditText(this@GameScreen).apply { hint = "Player name" })
            addView(play)
            addView(TextView(this@GameScreen).apply { text = "Best score: 0" })
        })
    }
}

/**
 * Plays the Unity game's part under Robolectric: one session against the recording-server
 * stand-in, then the install referrer and the signature check. Prints what came back.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExampleGame {

    /**
     * Polls [condition], idling the main looper and sleeping 20 ms each pass, and gives up
     * silently after 15 seconds, so the caller carries on even when the condition never held.
     */
    private fun runLooperUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition() && System.currentTimeMillis() < end) {
            // Under Robolectric, work posted to the main looper runs only when the looper is
            // idled, so main-thread callbacks would never run without this.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun play() {
        val server = RecordingServer.start()
        // Set before any SDK call so that every upload goes to the recording server.
        HttpClient.baseUrl = server.baseUrl
        // setup() takes the activity through create, start and resume, so its views exist and play
        // is assigned.
        val screen = Robolectric.buildActivity(GameScreen::class.java).setup().get()
        UnityPlayer.currentActivity = screen
        val sdk = UnityCore()

        sdk.trackEventObject("player-42", JSONObject().put("league", "gold"))
        sdk.setupWithOptions("example-key", true, 4, "native", null)
        // Continues after 15 seconds even if recording never became active.
        runLooperUntil { sdk.isRecordingActive() }
        sdk.trackScreen("MainMenu")
        sdk.trackEventWithProperties("level_start", "{\"level\":3,\"mode\":\"arcade\"}")
        val race = sdk.startEventProperty("race", "track", "desert")!!
        // Resolves to sdk_cache/video/<session>/0 under the app's files dir, the frame folder of
        // record "0".
        val frames = FileUtils.sessionFiles(true, false, ServiceLocator.sessionHandler().sessionName, "0")
        // list() gives null while the folder does not exist yet, which counts as zero frames.
        runLooperUntil { (frames.list()?.count { it.endsWith(".jpg") } ?: 0) >= 3 }
        sdk.endEventProperty(race, "place", "1")
        // Screen-coordinate bounds; both events hit their centre with the same timestamp and meta
        // state 0.
        val play = ViewOffsets.boundsOf(screen.play)
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // DOWN followed by UP on the decor view makes a tap on the Play button.
            screen.window.decorView.dispatchTouchEvent(MotionEvent.obtain(time, time, action, play.exactCenterX(), play.exactCenterY(), 0))
        }
        println("frames written: ${frames.list()?.sorted()}")
        sdk.stopRecording()
        // Waits until both the batch upload and the events upload have reached the server.
        runLooperUntil { server.calls("rec/batch/").isNotEmpty() && server.calls("rec/events/").isNotEmpty() }

        println("\nserver record:")
        for (call in server.calls()) {
            // Multipart calls print their file list, and a body starting with "[" is read as an
            // event array with each value cut to 60 characters. Any other body is printed as it
            // is.
            val body = when {
                call.files.isNotEmpty() -> "files ${call.files}"
                call.body.startsWith("[") -> org.json.JSONArray(call.body).let { events ->
                    (0 until events.length()).joinToString("\n    ", "\n    ") {
                        val event = events.getJSONObject(it)
                        "${event.getString("name")} page=${event.optString("pageUrl")} type=${event.getString("type")} duration=${event.getLong("duration")} " +
                            "value=${event.optString("value").take(60)} props=${event.optJSONObject("props")}"
                    }
                }
                else -> call.body
            }
            println("  ${call.path} ${call.query} $body")
        }

        // The referrer extra is URL-encoded, and setPackage limits delivery to the app's own
        // package.
        screen.sendBroadcast(Intent("com.android.vending.INSTALL_REFERRER")
            .setPackage(screen.packageName).putExtra("referrer", "utm_source%3Dexample_store"))
        // Lets the registered receivers handle the broadcast before the referrer is read.
        shadowOf(Looper.getMainLooper()).idle()
        println("\nreferrer: ${AppOnInstallReceiver.retrieveCSIReferrer(screen)}")
        println("signature check: ${ApkHackHelper.checkSignature(screen, "0000000000000000000000000000000000000000")}")
        // Skipped if an earlier step throws.
        server.stop()
    }
}
