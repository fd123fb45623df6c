/*
 * Static helpers callable from Java that apply a function to one character, join a number between
 * two strings, start a StringBuilder with given text (optionally after a null check), and store a
 * new empty list under a map key.
 */
package app.text

import java.util.ArrayList
import java.util.LinkedHashMap

object TextHelpers {

    @JvmStatic
    fun mapCharAt(text: CharSequence, i: Int, fn: (Char) -> Any?): Any? {
        // An index outside 0 until text.length fails here, before fn is called.
        val c = text[i]
        return fn(c)
    }

    @JvmStatic
    fun concatWithNumber(prefix: String, value: Int, suffix: String): String {
        return prefix + value + suffix
    }

    @JvmStatic
    fun newBuilderFrom(text: String): StringBuilder {
        val sb = StringBuilder()
        sb.append(text)
        return sb
    }

    /**
     * Fails with "[expression] must not be null" when [value] is null, else starts a builder with [text].
     */
    @JvmStatic
    fun appendChecked(value: String?, expression: String, text: String): StringBuilder {
        // A null value throws IllegalStateException, so no builder is created.
        checkNotNull(value) { "$expression must not be null" }
        val sb = StringBuilder()
        sb.append(text)
        return sb
    }

    @JvmStatic
    fun <K, V> putNewList(map: MutableMap<K, ArrayList<V>>, key: K): ArrayList<V> {
        val list = ArrayList<V>()
        // Any list already under key is replaced and no longer reachable through the map.
        map[key] = list
        return list
    }

    @JvmStatic
    fun <K, V> putNewListLinked(map: LinkedHashMap<K, ArrayList<V>>, key: K): ArrayList<V> {
        val list = ArrayList<V>()
        map[key] = list
        return list
    }
}
