package core.source

import core.data.DataRequest
import core.data.DataSource

/**
 * Produces the replacement data by delegating to [produceNewData].
 */
internal class LambdaDataSource(private val produceNewData: (DataRequest) -> Any?) : DataSource {
    /**
     * Whatever the lambda returns, including null, is passed back unchanged as the result of the
     * request.
     */
    override suspend fun handle(dataRequest: DataRequest) = produceNewData.invoke(dataRequest)
}
