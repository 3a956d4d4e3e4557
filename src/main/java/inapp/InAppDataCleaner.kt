package inapp

import android.content.Context
import app.sdk.model.SdkInstance
import inapp.cache.CampaignParser
import inapp.cache.InAppFileManager
import inapp.triggered.InAppModule

/**
 * The in-app module's data: its stored campaigns and test session, what it caches of them, and
 * its trigger paths, and the campaigns' asset files.
 */
object InAppDataCleaner {
    fun clearData(context: Context, sdkInstance: SdkInstance) {
        val repository = InAppModule.getRepository(context, sdkInstance)
        // The ids are gathered before clearData, which removes the campaigns and test session they
        // come from.
        val campaignIds = CampaignParser().parse(repository.campaigns).map { it.campaignMeta.campaignId }.toSet() +
            listOfNotNull(repository.testSession?.optString("campaign_id"))
        repository.clearData()
        // Reloads the cache from the repository that was just emptied.
        InAppModule.getCache(sdkInstance).populateFromRepository(repository)
        InAppModule.getTriggeredInAppHandler(context, sdkInstance).deleteData()
        // Each campaign's folder holds its images and its html assets.
        InAppFileManager(context, sdkInstance).deleteImagesForCampaignIds(campaignIds)
    }
}
