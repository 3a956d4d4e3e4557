/*
 * Gathers integration metas in insertion order; getMetas returns the backing list itself, not a
 * copy.
 */
package storage2

import app.sdk.model.IntegrationMeta

internal class MetaList {

    private val metas = mutableListOf<IntegrationMeta>()

    fun addMeta(meta: IntegrationMeta) {
        metas.add(meta)
    }

    fun getMetas(): List<IntegrationMeta> = metas
}
