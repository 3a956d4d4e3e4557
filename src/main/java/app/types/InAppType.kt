package app.types

/**
 * The kinds of in-app campaign: native and HTML.
 */
enum class InAppType { NATIVE, HTML }
