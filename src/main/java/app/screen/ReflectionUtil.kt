/*
 * Reads fields and calls no-argument static methods by name through Java reflection, so callers
 * can reach members that have no public access.
 */
package app.screen

import android.view.View
import java.lang.reflect.Field

internal object ReflectionUtil {

    @JvmStatic
    fun getField(name: String, `object`: Any): Any? = readField(name, `object`)

    private fun findField(name: String, clazz: Class<*>): Field {
        var currentClazz = clazz
        // Climbs from the object's class up to Object, so a field declared in a subclass hides a
        // same-named field higher up.
        while (Any::class.java != currentClazz) {
            for (field in currentClazz.declaredFields) {
                if (name == field.name) {
                    return field
                }
            }
            currentClazz = currentClazz.superclass
        }
        throw NoSuchFieldException("Field $name not found for class $clazz")
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> readField(name: String, thisObject: Any): T? {
        val field = findField(name, thisObject.javaClass)
        field.isAccessible = true
        return field.get(thisObject) as? T
    }

    fun <T> invokeStaticMethod(className: String, methodName: String, returnType: Class<T>): T? {
        val clazz = Class.forName(className)
        val method = clazz.getDeclaredMethod(methodName)
        // A null receiver suits only a static method, and the cast throws if the result is not a
        // returnType.
        return returnType.cast(method.invoke(null))
    }

    fun <T> findViewField(
        viewGroup: View,
        expectedParentTypes: List<String?>,
        webViewFields: List<String>,
        returnType: Class<T>
    ): T? {
        // Index i pairs expectedParentTypes[i] with webViewFields[i]. A null type matches any
        // view, and any failure moves on to the next pair.
        for (i in expectedParentTypes.indices) {
            try {
                if (expectedParentTypes[i] == null || viewGroup.javaClass == Class.forName(
                        expectedParentTypes[i]!!
                    )
                ) {
                    return returnType.cast(getField(webViewFields[i], viewGroup))
                }
            } catch (ignored: Exception) {
                // no op
            }
        }
        return null
    }
}
