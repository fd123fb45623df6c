package com.milelia.sdk.recorder.analytics

import app.net.model.CheckResponse

/**
 * The state of a running recording session: when it started, the server's session and sid, and
 * the screens seen, the current one under the key "".
 */
class AppState(private val startedAt: Long) {

    /** A screen and whether the app was in the background on it. */
    class Screen(val name: String, private val background: Boolean) {
        fun isBackground(): Boolean = background
    }

    var sid: String? = null
    var session: CheckResponse? = null
    /**
     * Key "" holds the latest screen set; any named screen stays under its own name.
     */
    private val screens = HashMap<String, Screen>()

    fun startTime(): Long = startedAt

    /**
     * screen("") gives the current screen, null before any was set.
     */
    fun screen(key: String): Screen? = synchronized(screens) { screens[key] }

    /** Stores [screen] under its name and as the current screen. */
    fun setScreen(screen: Screen) = synchronized(screens) {
        screens[screen.name] = screen
        // A later screen replaces this key while the earlier one stays under its name.
        screens[""] = screen
    }
}
