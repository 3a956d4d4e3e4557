/*
 * Wraps a LocalRepository and forwards each overridden method's call unchanged, so campaign,
 * push-payload, shown-flag and count storage all come from the wrapped instance. The one added
 * method, getLastShownNotificationTag, reads the stored last-shown tag, passes it through
 * PushPayloadUtils.o and logs the result through the SDK instance logger.
 */
package app.push.repository

import android.os.Bundle

import com.moengage.pushbase.internal.PushPayloadUtils

import storage.LocalRepository

import campaign.CampaignPayload

import app.sdk.model.SdkInstance

import org.json.JSONException

/**
 * localRepository backs every override; sdkInstance is used only for logging.
 */
class PushBaseRepository(
    private val localRepository: LocalRepository,
    private val sdkInstance: SdkInstance
) : LocalRepository {

    /**
     * The local tag variable in getLastShownNotificationTag shadows this property, so the log line
     * reaches it as this.tag.
     */
    private val tag = "PushBase_8.1.0__PushBaseRepository"

    override fun getCampaigns(): List<CampaignPayload> {
       return localRepository.getCampaigns()
    }

    override fun getCampaignTime(campaignId : String): Long {
        return localRepository.getCampaignTime(campaignId)
    }

    override fun getCampaignPayload(campaignId: String): CampaignPayload? {
        return localRepository.getCampaignPayload(campaignId)
    }

    override fun insertCampaign(campaignPayload: CampaignPayload): Long {
        return localRepository.insertCampaign(campaignPayload)
    }

    override fun isCampaignShown(campaignId: String): Boolean {
        return localRepository.isCampaignShown(campaignId)
    }

    override fun insertNotification(notificationPayload: CampaignPayload, id: Long): Long {
        return localRepository.insertNotification(notificationPayload,id)
    }


    override fun getPushPayload(campaignId: String): Bundle {
        return localRepository.getPushPayload(campaignId)
    }

    override fun clearAll() {
        localRepository.clearAll()
    }

    override fun setFlag(flag: Boolean) {
        localRepository.setFlag(flag)
    }

    @Throws(JSONException::class)
    override fun isShownCheck(): Boolean {
        return localRepository.isShownCheck()
    }

    override fun setCount(setCount: Int) {
        localRepository.setCount(setCount)
    }

    override fun getLastShownTag(): String? {
        return localRepository.getLastShownTag()
    }

    override fun getCount(): Int {
        return localRepository.getCount()
    }

    override fun insertPushPayload(pushPayload: Bundle): Int {
        return localRepository.insertPushPayload(pushPayload)
    }

    override fun deleteCampaign(campaignId: String) {
        localRepository.deleteCampaign(campaignId)
    }

    /**
     * Example: a stored tag of null gives o(""), and a stored tag "abc" gives o("abc"); whatever o
     * returns is logged, then returned.
     */
    fun getLastShownNotificationTag() :String {
        var tag : String = ""
        val currentTag = getLastShownTag()
        // A null or empty stored tag becomes "", so PushPayloadUtils.o always receives a non-null string.
        if(!currentTag.isNullOrEmpty()) {
            tag = currentTag
        }
        return  PushPayloadUtils.o(tag).also {
            sdkInstance.logger.log {
                "${this.tag} getLastShownNotificationTag() : Notification Tag: $it"
            }
        }
    }
}
