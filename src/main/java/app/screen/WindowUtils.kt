package app.screen

import android.view.View
import android.view.Window

object WindowUtils {

    /** The window of the activity [view] belongs to, or null outside an activity. */
    fun windowOf(view: View): Window? = AppContext.findActivity(view.context)?.window
}
