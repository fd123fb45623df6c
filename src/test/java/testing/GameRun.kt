package testing

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.screen.FileUtils
import com.milelia.sdk.recorder.api.client.HttpClient
import com.unity3d.player.UnityPlayer
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import recordingserver.RecordingServer
import sdk.core.UnityCore
import sdk.core.internal.ServiceLocator
import java.io.File

/** The game's activity: an EditText, a Button and a TextView. */
class GameActivity : Activity() {
    /**
     * Set in onCreate, which setup() runs while the test class is built.
     */
    lateinit var input: EditText
    lateinit var button: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        input = EditText(this).apply { setText("secret") }
        button = Button(this).apply { text = "Play" }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(input)
            addView(button)
            addView(TextView(this@GameActivity).apply { text = "Score 0" })
        })
    }
}

/** What the game does before it calls the SDK: its activity, Unity's current activity, the server. */
class GameRun {
    /**
     * Started first so that its address is known in init.
     */
    val server: RecordingServer = RecordingServer.start()
    val controller = Robolectric.buildActivity(GameActivity::class.java).setup()
    val activity: GameActivity = controller.get()
    val core = UnityCore()

    init {
        HttpClient.baseUrl = server.baseUrl
        // Set before any test calls the core, so the SDK finds this activity.
        UnityPlayer.currentActivity = activity
    }

    /** Sets the SDK up with video and waits for the session's first frame; returns its record folder. */
    fun recordFirstFrame(): File {
        core.setupWithOptions("key1", true, 4, "native", null)
        waitFor { core.isRecordingActive() }
        // Resolved only once recording is active, since the session name belongs to the session
        // just opened.
        val record = FileUtils.sessionFiles(true, false, ServiceLocator.sessionHandler().sessionName, "0")
        waitFor { File(record, "0.jpg").exists() }
        return record
    }

    fun stop() = server.stop()
}

/** Runs the main looper until [condition] holds, failing after [timeoutMs]. */
fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    // Real wall-clock time, not looper time, so the timeout holds however far idling advances the
    // looper clock.
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        if (System.currentTimeMillis() > end) fail("condition not met in $timeoutMs ms")
        // Idling runs the tasks posted to the main looper; sleeping gives background threads time
        // to post more.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
