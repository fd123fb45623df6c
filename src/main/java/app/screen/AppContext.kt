/*
 * Holds the process Application, looked up once by reflection when the object is first used, and
 * finds the Activity behind any Context. getApplicationContext relies on that lookup having
 * succeeded. findActivity unwraps ContextWrapper layers one base context at a time. It checks
 * DecorContext separately, because that class keeps its activity in a weak reference.
 */
package app.screen

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import java.lang.ref.WeakReference

@SuppressLint("PrivateApi")
internal object AppContext
{

    private val TAG = AppContext::class.java.simpleName

    private var application: Application? = null

    init
    {

        this.application = null

        try
        {
            // Any reflection failure is swallowed here; the null check below logs the outcome
            // instead.
            application = ReflectionUtil.invokeStaticMethod(
                    "android.app.ActivityThread",
                    "currentApplication",
                    Application::class.java)
        }
        catch (ignored: Exception)
        {
        }

        if (application == null)
        {
            Logger.error(-1, TAG, "Cannot obtain application context!")
        }
        else
        {
            Logger.debug(-1, TAG, "Application context obtained")
        }
    }

    @JvmStatic fun getApplicationContext(): Context
    {
        // The !! throws NullPointerException whenever the lookup in init returned null or threw.
        return application!!.applicationContext
    }

    /**
     * Walks down the chain of context wrappers until an activity is found.
     */
    @JvmStatic fun findActivity(context: Context): Activity?
    {
        var context: Context? = context
        while (context != null)
        {
            if (context is Activity)
            {
                return context
            }
            try
            {
                // The match is on the exact class. If forName throws because the class is absent
                // on a device, the catch below skips this check.
                if (context.javaClass == Class.forName("com.android.internal.policy.DecorContext"))
                {
                    // The weak reference may already be cleared, so get can return null; the loop
                    // then goes on unwrapping instead of returning.
                    val weakRef = ReflectionUtil.getField("mActivityContext", context) as WeakReference<*>
                    val outContext = weakRef.get()
                    if (outContext != null && outContext is Activity)
                    {
                        return outContext
                    }
                }
            }
            catch (ignored: Exception)
            {
            }

            // Application is itself a ContextWrapper, but the walk stops there, as it does at any
            // context that is not a wrapper.
            if (context is ContextWrapper && context !is Application)
            {
                context = context.baseContext
            }
            else
            {
                break
            }
        }
        return null
    }
}
