/*
 * Serializable, value-compared record of a module's name and version.
 */
package app.sdk.model

import kotlinx.serialization.Serializable

@Serializable
data class ModuleInfo(val name: String, val version: String)
