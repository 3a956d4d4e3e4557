package util

import org.json.JSONArray

object JsonSets {
    /**
     * The array's strings as a set, lower-cased when asked; a null array gives an empty set.
     */
    fun parseSet(array: JSONArray?, toLowerCase: Boolean = false): Set<String> {
        array ?: return emptySet()
        // With lower-casing, entries that differ only in case collapse into one.
        return (0 until array.length()).map {
            if (toLowerCase) array.getString(it).lowercase() else array.getString(it)
        }.toSet()
    }
}
