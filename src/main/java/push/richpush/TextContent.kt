/*
 * Groups title, message and summary text as character sequences.
 */
package push.richpush

internal data class TextContent(
    val title: CharSequence,
    val message: CharSequence,
    val summary: CharSequence
)
