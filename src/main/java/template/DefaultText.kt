package template

/**
 * The text a rich push shows where its template shows none of its own.
 */
class DefaultText(val title: String, val message: String, val summary: String)
