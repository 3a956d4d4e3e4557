/*
 * Downloads campaign media and caches it on device storage through FileStorage. Files go in one
 * folder per campaign id, and HTML assets go under "<campaignId>/html". Each getter first looks
 * for a file whose name is derived from the URL, and it downloads only on a miss, so later calls
 * reuse the stored copy. Image lookups choose by URL scheme between a network download and an app
 * drawable resource, while videos accept only http(s) URLs. downloadAssets spreads HTML asset
 * downloads over a thread pool and waits for all of them. Failures are logged and returned as
 * null, false or a smaller count instead of being thrown.
 */
package inapp.cache

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import app.lifecycle.AppLifecycle
import app.sdk.model.SdkInstance
import storage2.FileStorage
import utils.downloadBitmap
import utils.getFileNameFromUrl
import java.io.File
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max

/**
 *  Responsible for file opperations.
 *   Ex-  to download and delete image
 *  @constructor File storage instantiates the storage.
 */
internal class InAppFileManager(context: Context, private val sdkInstance: SdkInstance) {
    private val tag = "InApp_8.4.0_InAppFileManager"

    private val fileStorage = FileStorage(context, sdkInstance)

    /**
     * Saves one HTML asset: key is its relative path inside the campaign's html folder and url is
     * its source. Returns true if the file was already stored or was saved now. Returns false for
     * a key with a ".." segment, a failed save or any throwable.
     */
    private fun downloadAndSaveFile(campaignId: String, key: String, url: String): Boolean {
        try {
            if (hasParentSegment(key)) {
                sdkInstance.logger.log(1) {
                    "$tag  downloadAndSaveFiles() : invalid file path, file:$key"
                }
                return false
            }
            var isDownloadSuccess: Boolean
            // Only the text before the first slash becomes the folder: for key "a/b/c.js", indexOf
            // is 1, so the file path is "b/c.js" and the folder part left over is "a/".
            val filePathFromUrl = key.substring(key.indexOf("/") + 1)
            // Removing the file part leaves the folder prefix, e.g. "css/", stored under
            // "<campaignId>/html/css/"; a slash-less key yields an empty string and the file goes
            // to "<campaignId>/html" itself.
            val parentDir = (key.replace(filePathFromUrl, "")).let { path ->
                if (path.isNotEmpty()) "$campaignId/html/$path"
                else {
                    "$campaignId/html"
                }
            }

            // A file that is already present counts as success and no network request is made.
            if (fileStorage.fileExists(parentDir, filePathFromUrl)) {
                sdkInstance.logger.log {
                    "$tag  downloadAndSaveFiles() : file already exists. file:$key"
                }
                return true
            }

            // use closes the stream even when saveFile throws; a null result from saveFile counts
            // as a failed download.
            isDownloadSuccess = URL(url).openStream().use { connection ->
                fileStorage.saveFile(parentDir, filePathFromUrl, connection) != null
            }

            sdkInstance.logger.log {
                "$tag downloadAndSaveFiles() : isDownloadSuccess: ," +
                    "$isDownloadSuccess  file: $key, fileUrl: $url"
            }
            return isDownloadSuccess
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) {
                "$tag downloadAndSaveFiles() : "
            }
            return false
        }
    }

    /**Attempts to load a drawable resource with name specified by [drawableName].*/
    private fun loadDrawable(context: Context, drawableName: String): Bitmap? {
        // getIdentifier returns 0 when the app package has no drawable with that name, and that
        // case yields null.
        val drawableResId = context.resources.getIdentifier(drawableName, "drawable", context.packageName)
        return if (drawableResId == 0) {
            null
        } else {
            BitmapFactory.decodeResource(context.resources, drawableResId)
        }
    }

    /**Attempts to load the image from [url]. It constructs image file name from [url] and looks for
     * existing file before downloading the image. If the image is not found in respective directory it
     * downloads the image and caches it in directory with path specified by [campaignId].*/
    private fun getRemoteImage(url: String, campaignId: String): Bitmap? {
        val imageName = url.getFileNameFromUrl()

        // The cache key is the file name derived from the URL, looked up inside the folder named
        // by campaignId.
        return if (fileStorage.fileExists(campaignId, imageName)) {
            val file = fileStorage.getPathForFile(campaignId, imageName)
            BitmapFactory.decodeFile(file)
        } else {
            sdkInstance.logger.log {
                "$tag getRemoteImage() : Downloading image, url - $url"
            }
            // This method has no try block, so download or decode exceptions reach the catch in
            // getImageFromUrl.
            val bitmap = url.downloadBitmap()
            if (bitmap == null) {
                null
            } else {
                // The result of saveImageFile is not checked; the downloaded bitmap is returned
                // whether or not it was stored.
                fileStorage.saveImageFile(campaignId, imageName, bitmap)
                bitmap
            }
        }
    }

    /**Attempts to load video from [url]. It constructs video file name from [url] and looks for
     * existing file before downloading the video. If the video is not found in respective directory it
     * downloads the video and caches it in directory with path specified by [campaignId].*/
    private fun getVideo(url: String, campaignId: String): Uri? {
        sdkInstance.logger.log {
            "$tag getVideo(): will try to fetch video from the url for campaignId: $campaignId, url: $url"
        }

        return try {
            val videoName = url.getFileNameFromUrl()

            // A cached video returns its file Uri without opening a connection.
            if (fileStorage.fileExists(campaignId, videoName)) {
                val file = fileStorage.getFileByName(campaignId, videoName)
                Uri.fromFile(file)
            } else {
                // The stream is opened before the background callback is registered, so the lambda
                // closes this same stream. If that happens while saveFile is reading, the
                // exception lands in the catch below and the method returns null.
                val connection = URL(url).openStream()
                AppLifecycle.onAppBackground {
                    try {
                        connection.close()
                    } catch (t: Throwable) {
                        sdkInstance.logger.log(1, t) {
                            "$tag getVideo(): onAppBackground() : "
                        }
                    }
                }
                // The stream is closed after the save, and ?.let turns a null from saveFile into a
                // null Uri.
                connection.use {
                    fileStorage.saveFile(
                        campaignId,
                        videoName,
                        it
                    )
                }?.let {
                    Uri.fromFile(it)
                }
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) {
                "$tag getVideo(): "
            }
            null
        }
    }

    private fun isHttpUrl(url: String): Boolean {
        return url.startsWith("https://") || url.startsWith("http://")
    }

    private fun hasParentSegment(path: String): Boolean {
        // Both slash kinds split the path: "img/../x.png" and "img\..\x.png" are rejected, while
        // "a..b/x.png" is accepted because no segment is exactly "..".
        return path.split('/', '\\').any { it == ".." }
    }

    fun deleteHtmlAssetsForCampaignIds(campaignIds: Set<String?>?) {
        // A null set is a no-op; each id removes its "<id>/html" folder.
        if (campaignIds == null) return
        for (id in campaignIds) {
            sdkInstance.logger.log(3) {
                "$tag deleteHtmlAssetsForCampaignIds() : campaignId:$id"
            }
            fileStorage.deleteFolder("$id/html")
        }
    }

    fun deleteImagesForCampaignIds(campaignIds: Set<String>?) {
        sdkInstance.logger.log {
            "$tag deleteImagesForCampaignIds() : Deleting images for campaigns"
        }

        if (campaignIds == null) return

        for (campaignId in campaignIds) {
            // This removes the whole campaign-id folder, which is the parent path of the
            // "<id>/html" folder used for HTML assets.
            fileStorage.deleteFolder(campaignId)
        }
    }

    /**Attempts to download and cache files specifed by [assets]. Returning the count of successfully
     * downloaded assets.*/
    fun downloadAssets(campaignId: String, assets: Map<String, String>): Int {
        sdkInstance.logger.log {
            "$tag  downloadAndSaveFiles() : downloading files for campaignId: $campaignId"
        }

        // Incremented from several worker threads at once
        val successCount = AtomicInteger(0)

        try {
            // The latch counts one per asset; with an empty map the count is 0, await returns at
            // once and the result is 0.
            val countDownLatch = CountDownLatch(assets.size)
            // The pool has at least five threads: 3 assets give 5 threads and 8 assets give 8.
            val executorService = Executors.newFixedThreadPool(max(assets.size, 5))
            for ((key, value) in assets) {
                executorService.submit {
                    if (downloadAndSaveFile(campaignId, key, value)) {
                        successCount.incrementAndGet()
                    }
                    // downloadAndSaveFile catches every throwable, so a failed download still
                    // reaches countDown.
                    countDownLatch.countDown()
                }
            }
            // This blocks the calling thread until every submitted download has counted down.
            countDownLatch.await()
            executorService.shutdown()
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) {
                "$tag  downloadAndSaveHtmlAssets() : "
            }
        }
        // Returns the number of files now present: with 4 assets where one already existed and one
        // failed, the result is 3.
        return successCount.get()
    }

    fun getGifFromUrl(url: String, campaignId: String): File? {
        return try {
            // Adding ".gif" gives a file name that differs from the one getRemoteImage uses for
            // the same URL in the same campaign folder.
            val gifName = url.getFileNameFromUrl().plus(".gif")
            if (fileStorage.fileExists(campaignId, gifName)) {
                fileStorage.getFileByName(campaignId, gifName)
            } else {
                // On a miss the result is whatever saveFile returns, which is null when it does
                // not save.
                URL(url).openStream().use {
                    fileStorage.saveFile(
                        campaignId,
                        gifName,
                        it
                    )
                }
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) {
                "$tag  getGifFromUrl() : "
            }
            null
        }
    }

    fun getHtmlAssetPath(campaignId: String): String {
        val htmlAssetPath = "$campaignId/html"
        // Points at the same "<campaignId>/html" folder that downloadAndSaveFile writes HTML
        // assets into.
        return fileStorage.getPathForFile(htmlAssetPath, "")
    }

    fun getImageFromUrl(context: Context, url: String, campaignId: String): Bitmap? {
        return try {
            // Anything other than an http(s) URL is treated as a drawable resource name, e.g.
            // "banner" loads that drawable if the app has one.
            return if (isHttpUrl(url)) {
                getRemoteImage(url, campaignId)
            } else {
                loadDrawable(context, url)
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) {
                "$tag  getImageFromUrl() : "
            }
            null
        }
    }

    fun getVideoFromUrl(url: String, campaignId: String): Uri? {
        sdkInstance.logger.log {
            "$tag getVideoFromUrl(): will try fetch video from url for campaignId: $campaignId"
        }
        return try {
            // A non-http URL returns null without reading storage or the network.
            if (isHttpUrl(url)) {
                getVideo(url, campaignId)
            } else {
                null
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) {
                "$tag  getVideoFromUrl() : "
            }
            null
        }
    }
}
