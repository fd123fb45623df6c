package sdk.core

import android.graphics.Color

/**
 * Fixed settings of this SDK build.
 */
object SdkConfig {

    object Dimens {
        /** The engine this build runs in. */
        fun platform(): String = "unity"

        fun allValues(): List<String> = listOf(platform())

        /** Within this time from a batch start, a screen change keeps the running batch. */
        fun batchInterval(): Long = 2_000L

        /**
         * Record durations in milliseconds: 10 s minimum, 10 min maximum, 60 s by default.
         */
        fun minRecordDuration(): Long = 10_000L
        fun maxRecordDuration(): Long = 600_000L
        fun defaultRecordDuration(): Long = 60_000L

        val strokeColor: Int = Color.WHITE
        val overlayColor: Int = Color.rgb(0x1E, 0x88, 0xE5)
        const val strokeWidth: Float = 2f
        const val shadowRadius: Float = 8f
        const val iconSize: Float = 24f
    }
}
