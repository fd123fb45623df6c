/*
 * Sends exceptions, as full stack traces, and file lists to Logger under the given aspect and tag,
 * and formats values as text.
 */
package app.screen

import android.util.Log
import java.io.File

/**
 * Writes exceptions and values to the [Logger].
 */
object ErrorLogger {

    /**
     * Same as logException.
     */
    fun log(aspect: Int, tag: String, exception: Exception) = logException(aspect, tag, exception)

    fun logException(aspect: Int, tag: String, exception: Exception) {
        Logger.log(aspect, tag, Log.getStackTraceString(exception))
    }

    fun logFiles(aspect: Int, tag: String, files: List<File>, format: String) {
        // [format] takes the paths joined with ", ": "kept: %s" with files a and b logs "kept: a,
        // b".
        Logger.log(aspect, tag, String.format(format, files.joinToString { it.path }))
    }

    /**
     * A null value gives "null".
     */
    fun format(value: Any?): String = value.toString()

    fun format(label: String, value: Any?): String = "$label: $value"
}
