/*
 * Resolves a named file inside the app's "datastore" folder under filesDir.
 */
package storage

import android.content.Context
import java.io.File

fun Context.dataStoreFile(fileName: String): File {
    return File(applicationContext.filesDir, "datastore/$fileName")
}
