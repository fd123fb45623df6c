package app.screen

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object TimeFormat {

    /** Milliseconds since the epoch as ISO 8601 in UTC, e.g. 0 gives "1970-01-01T00:00:00.000Z". */
    fun format(millis: Long): String {
        // A new formatter for each call, since SimpleDateFormat is not thread-safe.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        // Without this the device's zone would be used while the pattern prints a literal Z.
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(Date(millis))
    }
}
