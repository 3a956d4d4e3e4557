/*
 * Serializable integration type and version; toString labels them integrationType and
 * integrationVersion.
 */
package app.sdk.model

import kotlinx.serialization.Serializable

@Serializable
class IntegrationMeta(val type: String, val version: String) {
    override fun toString(): String {
        return "IntegrationMeta(integrationType='$type', integrationVersion='$version')"
    }
}
