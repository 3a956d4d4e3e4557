package utils

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import logger.Logger
import org.json.JSONArray
import java.net.URL

/**
 * The last path segment of the URL, e.g. "a.png" for "https://x.com/img/a.png?v=1".
 */
fun String.getFileNameFromUrl(): String = substringBefore('?').substringAfterLast('/')

/**
 * The image at the URL, or null when it cannot be fetched or decoded.
 */
fun String.downloadBitmap(): Bitmap? = try {
    // decodeStream gives null for data that is not an image. Network errors land in the catch.
    URL(this).openStream().use { BitmapFactory.decodeStream(it) }
} catch (e: Exception) {
    Logger.dispatch(1, e) { "Core_MediaUtils downloadBitmap() : $this" }
    null
}

/**
 * A missing UI mode service counts as not a TV.
 */
fun Context.isTvPlatform(): Boolean =
    (getSystemService(Context.UI_MODE_SERVICE) as UiModeManager?)?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION

fun logJsonArray(tag: String, array: JSONArray) {
    // Indented two spaces per level.
    Logger.dispatch { "$tag ${array.toString(2)}" }
}
