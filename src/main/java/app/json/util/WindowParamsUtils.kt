package app.json.util

import android.view.WindowManager

/**
 * For example, FLAG_DIM_BEHIND with dimAmount 0.6 gives 153. Without the flag the result is null.
 */
object WindowParamsUtils {

    /** The alpha (0 to 255) a window dims what is behind it with, or null when it does not dim. */
    fun dimAmount(params: WindowManager.LayoutParams): Float? =
        if (params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) params.dimAmount * 255f else null
}
