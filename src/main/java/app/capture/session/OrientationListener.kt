package app.capture.session

import android.content.Context
import android.view.OrientationEventListener
import app.screen.ScreenInfo

abstract class OrientationListener : OrientationEventListener {

    constructor(
        context: Context
    ) : super(context)

    constructor(
        context: Context,
        rate: Int
    ) : super(context, rate)

    companion object {
        // Shared by every listener instance, so a rotation seen by one sets the starting point for
        // the rest; it starts at 0.
        private var lastOrientation = 0
        fun noOp() {}
    }

    fun filterOrientation(candidateOrientation: Int?, sensorOrientation: Int?): Int? {

        return when {
            // Portrait passes only when the screen also reports 0; codes 1 and 3 pass only when
            // the screen reports 1; anything else yields null and is dropped.
            candidateOrientation == 0 && sensorOrientation == 0 -> candidateOrientation
            (candidateOrientation == 3 || candidateOrientation == 1) &&
                    sensorOrientation == 1 -> candidateOrientation
            else -> null
        }
    }

    override fun onOrientationChanged(rawOrientation: Int) {

        // Negative values mean the device is too flat to tell orientation.
        if (rawOrientation < 0) {
            // unknown
            return
        }

        // At this point, we know that rawOrientation can be in range [0, 359]
        // and we convert it to portrait, landscape or landscape_rev (inverse landscape)
        // Reverse portraits are mapped to portrait
        // Orientation codes 0, 1 and 3 are the ones reported by ScreenInfo.orientation
        val candidateOrientation: Int? = when (rawOrientation) {
            in 46..135 -> 3
            in 136..225 -> 0
            in 226..315 -> 1
            in 316..360 -> 0
            in 0..45 -> 0
            else -> 0
        }

        // These two literals never match, so the candidate is always used unfiltered.
        val lastCustomOrientation: Int? = if ("unity" == "nativeapp") {
            // Keep the candidate only when it agrees with the current screen orientation
            filterOrientation(candidateOrientation, ScreenInfo.orientation)
        } else candidateOrientation


        lastCustomOrientation?.let {
            if (it != lastOrientation) {
                // Fires only on a real change of code, and before lastOrientation is updated, so
                // the callback sees the old and new values.
                onRotationChanged(lastOrientation, it)
                lastOrientation = it
            }
        }
    }

    abstract fun onRotationChanged(fromOrientation: Int, toOrientation: Int)
}
