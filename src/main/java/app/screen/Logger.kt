package app.screen

import android.util.Log
import com.smartlook.sdk.smartlook.LogListener

/**
 * The SDK's log. Every line carries an aspect number; a line goes to the listener only when its
 * aspect is among the options set by [setOptions].
 */
object Logger {

    private var listener: LogListener? = null
    /**
     * Empty until setOptions is called, so the listener gets no line by default while Logcat still
     * gets all of them.
     */
    private var options: Set<Int> = emptySet()

    fun setListener(listener: LogListener?) {
        this.listener = listener
    }

    fun setOptions(options: List<Int>) {
        this.options = options.toSet()
    }

    fun log(aspect: Int, tag: String, message: String) {
        // Logcat gets every line at debug level whatever its aspect; only the listener is
        // filtered.
        Log.d(tag, message)
        if (aspect in options) listener?.log(aspect, tag, message)
    }

    /**
     * All of these log alike, at debug level, with no difference between levels.
     */
    fun d(aspect: Int, tag: String, message: String) = log(aspect, tag, message)
    fun i(aspect: Int, tag: String, message: String) = log(aspect, tag, message)
    fun f(aspect: Int, tag: String, message: String) = log(aspect, tag, message)
    fun debug(aspect: Int, tag: String, message: String) = log(aspect, tag, message)
    fun warn(aspect: Int, tag: String, message: String) = log(aspect, tag, message)
    fun error(aspect: Int, tag: String, message: String) = log(aspect, tag, message)
    fun logPerformance(aspect: Int, tag: String, message: String) = log(aspect, tag, message)
}
