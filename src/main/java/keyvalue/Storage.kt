/*
 * Typed key-value settings. Each getter returns the given default when the key is absent.
 */
package keyvalue

/**
 * Key-value settings.
 */
interface Storage {
    /**
     * The default may be null, and so may the result.
     */
    fun getString(key: String, defaultValue: String?): String?

    fun putString(key: String, value: String)

    fun getBoolean(key: String, defaultValue: Boolean): Boolean

    fun putBoolean(key: String, value: Boolean)

    fun getLong(key: String, defaultValue: Long): Long

    fun putLong(key: String, value: Long)

    fun remove(key: String)
}
