/*
 * Records a first frame and one event while the server refuses batch and event uploads, and
 * expects the record folder and the analytics files to stay on disk. Once the server accepts again
 * and the network-available callbacks fire, each upload is expected to repeat once and both stores
 * to be emptied.
 */
package app.capture

import android.content.Context
import android.os.Looper
import android.net.ConnectivityManager
import app.screen.FileUtils
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetwork
import sdk.core.internal.ServiceLocator
import testing.GameRun
import testing.waitFor
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UploadRetryTest {

    private val game = GameRun()

    @After
    fun tearDown() = game.stop()

    @Test
    fun refusedUploadsKeepTheirFilesUntilTheNetworkComesBack() {
        val record = game.recordFirstFrame()
        val sessionName = ServiceLocator.sessionHandler().sessionName
        game.core.sendEventProperty("coins", "amount", "5")

        // This is a prefix match: every call whose path starts with one of these gets a 400 with
        // ok set to false.
        game.server.refusedPaths.addAll(listOf("rec/batch/", "rec/events/"))
        game.core.stopRecording()
        waitFor { game.server.calls("rec/batch/").size == 1 && game.server.calls("rec/events/").size == 1 }
        // The sleep and idle let the SDK finish handling the refusals before the files are
        // checked.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(File(record, "config.txt").exists())
        val events = FileUtils.analyticsFolder(true, sessionName, "0")
        assertTrue(events.list()!!.isNotEmpty())

        game.server.refusedPaths.clear()
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Calls onAvailable on every registered network callback to simulate the connection
        // returning; this alone is expected to start the retries.
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        waitFor { game.server.calls("rec/batch/").size == 2 && game.server.calls("rec/events/").size == 2 }
        waitFor { !record.exists() && events.list().isNullOrEmpty() }
    }
}
