/*
 * True for null, empty or whitespace-only text, through Kotlin's isNullOrBlank.
 */
package text

object StringUtils {
    fun isBlank(value: CharSequence?): Boolean = value.isNullOrBlank()
}
