/*
 * Carries what a config fetch sends: the app id, encryption key, query params and integrations.
 */
package requests

import app.sdk.model.IntegrationMeta

class ConfigApiRequest(
    val appId: String,
    val networkDataEncryptionKey: String?,
    val meta: Meta,
    val integrations: List<IntegrationMeta>
) {
    class Meta(val queryParams: QueryParams)
}
