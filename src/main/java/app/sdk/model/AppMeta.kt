package app.sdk.model

/**
 * The app's version.
 */
class AppMeta(val versionCode: Int, val versionName: String)
