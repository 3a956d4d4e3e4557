/*
 * Looks up the device's unique id on the instance's task handler and only writes it to the
 * instance log; refreshDeviceId is the public entry that starts the lookup.
 */
package compliance

import android.content.Context
import app.sdk.model.SdkInstance
import tasks.SdkTask

class DeviceIdHandler(private val context: Context, private val sdkInstance: SdkInstance) {
    private val TAG = "Core_MoEngageDeviceIdHandler"

    private fun getDeviceId() {
        sdkInstance.logger.log { "$TAG getDeviceId(): will get the device id." }
        try {
            // The outer catch covers failures while handing the task to the task handler, and the
            // inner one covers failures inside the task when it runs later.
            sdkInstance.taskHandler.execute(
                SdkTask("TAG_GET_DEVICE_ID", true) {
                    try {
                        // Goes through the companion object, which reads the same per-instance
                        // caches as SdkComponentCache.instance, so this reuses the CoreRepository
                        // for this instance id.
                        val uniqueId = SdkComponentCache.getApiHandler(context, sdkInstance).getUniqueId()
                        sdkInstance.logger.log { "$TAG getDeviceId(): device id: $uniqueId" }
                    } catch (e: Throwable) {
                        sdkInstance.logger.log(1, e) { "$TAG getCurrentUserId(): " }
                    }
                }
            )
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) {
                "$TAG getCurrentUserId(): "
            }
        }
    }


        fun refreshDeviceId() {
        getDeviceId()

    }

}
