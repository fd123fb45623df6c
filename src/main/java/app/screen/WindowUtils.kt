package app.screen

import android.view.View
import android.view.Window

object WindowUtils {

    /**
     * The window of the activity [view] belongs to; for a window's root view, the window it holds.
     * Null outside an activity.
     */
    fun windowOf(view: View): Window? = AppContext.findActivity(view.context)?.window
        ?: try {
            // Used when the context is not an activity; a view class without this field gives
            // null.
            ReflectionUtil.getField("mWindow", view) as? Window
        } catch (e: NoSuchFieldException) {
            null
        }
}
