/*
 * Reads the current Activity by reflection from a static field of the Unity player class. Any
 * exception is logged as a warning and turned into a null result, so callers of getActivity never
 * see it.
 */
package app.screen

import android.app.Activity

internal object ActivityFinder {

    private val TAG = ActivityFinder::class.java.simpleName

    @Throws(Exception::class)
    private fun findResumedActivity(): Activity? {

        val clz = Class.forName("android.app.ActivityThread")
        val activityThread = clz.getMethod("currentActivityThread")
                .invoke(null)
        val activitiesField = clz.getDeclaredField("mActivities")
        activitiesField.isAccessible = true
        @Suppress("UNCHECKED_CAST")
        val activitiesMap = activitiesField.get(activityThread) as Map<Any, Any>

        for (value in activitiesMap.values) {
            val clazz = value.javaClass
            val isPausedField = clazz.getDeclaredField("paused")
            isPausedField.isAccessible = true
            if (!isPausedField.getBoolean(value)) {
                val activityField = clazz.getDeclaredField("activity")
                activityField.isAccessible = true
                return activityField.get(value) as Activity
            }
        }

        return null
    }

    @Throws(Exception::class)
    private fun findUnityActivity(): Activity {

        val clz = Class.forName("com.unity3d.player.UnityPlayer")
        // get(null) reads a static field; a missing class or field, or a null value cast to the
        // non-null Activity type, throws here and is caught in getActivity.
        return clz.getDeclaredField("currentActivity").get(null) as Activity
    }

    fun getActivity(): Activity? {

        try {

            return when("unity") {

                "unity" ->  findUnityActivity()

                else -> null
            }
        }
        catch(e: Exception) {

            // The -1 argument is passed to Logger as it stands; the exception itself is not
            // logged.
            Logger.warn(-1, TAG, "Could not obtain build related activity!")
        }

        return null
    }
}
