/*
 * Values carrying a mutable timestamp, plus list helpers that skip back-to-back repeated values
 * and cut a list down to its retimed last entry.
 */
package app.ui.view.model

abstract class TimedValue<T> {
    abstract fun value(): T
    abstract var time: Long

    companion object {
        @JvmStatic
        fun <T, H : TimedValue<T>> reinitializeListWithLastValueWithTime(list: ArrayList<H>, time: Long): ArrayList<H> {
            if (list.isNotEmpty()) {
                val newItem = list.last()
                // Retimed in place, so the old list still holds this same changed object.
                newItem.time = time
                val newList = ArrayList<H>()
                newList += newItem
                return newList
            }

            // An empty list comes back as the same instance, not a new one.
            return list
        }

        @JvmStatic
        fun <T, H : TimedValue<T>> addToListIfValueIsNotOnListEnd(list: ArrayList<H>, item: H) {
            // Only the last entry is compared: with values 1,2, adding 1 gives 1,2,1.
            if (list.isEmpty() || list.last().value() != item.value()) {
                list.add(item)
            }
        }
    }
}
