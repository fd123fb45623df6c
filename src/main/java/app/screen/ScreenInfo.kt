/*
 * Reads display metrics from the system Resources. It also keeps a once-only cache of the real
 * display size taken from an activity's default display, with -1 meaning unset. fallbackWidth and
 * fallbackHeight prefer the cached values and otherwise use system metrics, and diagonalPixels is
 * built on them. cacheRealSize therefore has to run before those values reflect the full display
 * size.
 */
package app.screen

import android.annotation.TargetApi
import android.app.Activity
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Point
import android.os.Build
import android.util.TypedValue
import kotlin.math.hypot

internal object ScreenInfo {

    private var cachedWidth = -1f

    private var cachedHeight = -1f

    @JvmStatic
    val displayHeight: Int
        get() = when (Resources.getSystem().configuration.orientation) {
            Configuration.ORIENTATION_PORTRAIT -> Resources.getSystem().displayMetrics.heightPixels
            // In landscape the width is returned, so the value is the height the display has in
            // portrait.
            Configuration.ORIENTATION_LANDSCAPE -> Resources.getSystem().displayMetrics.widthPixels
            else -> Resources.getSystem().displayMetrics.heightPixels
        }

    @TargetApi(17)
    fun cacheRealSize(activity: Activity) {
        if (Build.VERSION.SDK_INT < 17) return

        // Only the first successful call fills the cache; later calls, even after rotation, keep
        // those values.
        if (cachedWidth != -1f || cachedHeight != -1f) return

        val outPoint = Point()
        val wm = activity.windowManager
        wm.defaultDisplay.getRealSize(outPoint)

        cachedWidth = outPoint.x.toFloat()
        cachedHeight = outPoint.y.toFloat()
    }

    val density: Float
        get() = Resources.getSystem().displayMetrics.density

    val orientation: Int?
        get() = when (Resources.getSystem().configuration.orientation) {
            // Orientation is mapped to 0 or 1, and any other configuration value gives null.
            Configuration.ORIENTATION_PORTRAIT -> 0
            Configuration.ORIENTATION_LANDSCAPE -> 1
            else -> null
        }

    val fallbackHeight: Float
        get() = if (cachedHeight != -1f) cachedHeight else Resources.getSystem().displayMetrics.heightPixels.toFloat()

    val fallbackWidth: Float
        get() = if (cachedWidth != -1f) cachedWidth else Resources.getSystem().displayMetrics.widthPixels.toFloat()

    val xdpi: Float
        get() = Resources.getSystem().displayMetrics.xdpi

    val ydpi: Float
        get() = Resources.getSystem().displayMetrics.ydpi

    /**
     * For example, 1080x1920 gives about 2202.9 pixels.
     */
    val diagonalPixels: Float
        get() = hypot(fallbackWidth.toDouble(), fallbackHeight.toDouble()).toFloat()

    fun dpToPx(dp: Float): Float {

        // Converts dp to pixels using the system density; with density 2.0, 16 dp becomes 32 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().displayMetrics)
    }
}
