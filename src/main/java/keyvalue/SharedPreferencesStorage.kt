/*
 * Backs Storage with SharedPreferences. Every write opens its own editor and calls apply(), which
 * updates memory at once and writes to disk later without reporting a failure. A getter throws
 * ClassCastException if the key holds a value of another type.
 */
package keyvalue

import android.content.SharedPreferences

class SharedPreferencesStorage(private val preferences: SharedPreferences) : Storage {
    override fun getString(key: String, defaultValue: String?): String? = preferences.getString(key, defaultValue)

    override fun putString(key: String, value: String) = preferences.edit().putString(key, value).apply()

    override fun getBoolean(key: String, defaultValue: Boolean) = preferences.getBoolean(key, defaultValue)

    override fun putBoolean(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()

    override fun getLong(key: String, defaultValue: Long) = preferences.getLong(key, defaultValue)

    override fun putLong(key: String, value: Long) = preferences.edit().putLong(key, value).apply()

    override fun remove(key: String) = preferences.edit().remove(key).apply()
}
