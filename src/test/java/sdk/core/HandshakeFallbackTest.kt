/*
 * Checks the retry of a failed check call. After a refused first attempt, the next one is expected
 * four seconds of main-looper time later, a connection failure counts as a failure too, and
 * recording starts once a retry is accepted.
 */
package sdk.core

import android.os.Looper
import com.milelia.sdk.recorder.api.client.HttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.GameRun
import testing.waitFor
import java.net.ServerSocket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HandshakeFallbackTest {

    private val game = GameRun()

    @After
    fun tearDown() = game.stop()

    @Test
    fun aRefusedOrFailedCheckIsRetriedAfterFourSeconds() {
        game.server.refusedPaths.add("rec/check/")
        game.core.setupWithOptions("key1", true, null, "native", null)
        waitFor { game.server.calls("rec/check/").size == 1 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(1, game.server.calls("rec/check/").size)
        assertFalse(game.core.isRecordingActive())

        // Binding port 0 and then closing the socket leaves a port nobody listens on, so the retry
        // due at four seconds fails to connect.
        val closedPort = ServerSocket(0).use { it.localPort }
        HttpClient.baseUrl = "http://127.0.0.1:$closedPort/"
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        // That failed attempt never reaches the server, so only one call is recorded.
        assertEquals(1, game.server.calls("rec/check/").size)

        HttpClient.baseUrl = game.server.baseUrl
        game.server.refusedPaths.clear()
        // Four more seconds bring the next retry, which the server now accepts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        waitFor { game.core.isRecordingActive() }
        assertEquals(2, game.server.calls("rec/check/").size)
        game.core.stopRecording()
    }
}
