/*
 * A membership check that treats a null collection as holding nothing.
 */
package collection

object CollectionUtils {
    fun <T> contains(collection: Collection<T>?, value: T?): Boolean = collection?.contains(value) == true
}
