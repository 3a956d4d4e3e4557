/*
 * Keeps one SDK instance's files in named folders under a root in the app's internal files
 * directory, and that root is keyed by the instance id. Every method finds its path through
 * file(directory, name), so saving, checking, looking up and deleting all agree on where a file
 * lives. Folders are created when a file is written, and deleteFolder removes one whole folder.
 */
package storage2

import android.content.Context
import android.graphics.Bitmap
import app.sdk.model.SdkInstance
import java.io.File
import java.io.InputStream

/**
 * An instance's files, in folders under its own directory of the app's files.
 */
class FileStorage(context: Context, sdkInstance: SdkInstance) {
    /**
     * The root includes the instance id, so instances with different ids never share files.
     */
    private val root = File(context.filesDir, "moengage/${sdkInstance.instanceMeta.instanceId}")

    private fun file(directory: String, name: String) = File(File(root, directory), name)

    /**
     * An empty name counts as missing, because File with an empty child names the folder itself,
     * which may exist.
     */
    fun fileExists(directory: String, name: String) = name.isNotEmpty() && file(directory, name).exists()

    /**
     * Writes the stream to the file; null when it could not be written.
     */
    fun saveFile(directory: String, name: String, stream: InputStream): File? = try {
        file(directory, name).also { target ->
            target.parentFile?.mkdirs()
            // The parent folders are made first, since opening the output stream fails without
            // them. The input stream is read to its end but is not closed here, so the caller
            // still owns it.
            target.outputStream().use { stream.copyTo(it) }
        }
    } catch (e: Exception) {
        // Any failure while resolving, creating or copying gives null instead of throwing.
        null
    }

    fun saveImageFile(directory: String, name: String, bitmap: Bitmap) {
        // Unlike saveFile, a failure here throws to the caller. PNG is lossless, so the quality of
        // 100 has no effect.
        file(directory, name).also { it.parentFile?.mkdirs() }.outputStream().use {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }

    /**
     * The File is returned whether or not it exists on disk.
     */
    fun getFileByName(directory: String, name: String) = file(directory, name)

    fun getPathForFile(directory: String, name: String): String = file(directory, name).absolutePath

    fun deleteFolder(directory: String) {
        File(root, directory).deleteRecursively()
    }
}
