package core.data

/**
 * Answers a [DataRequest] with its data, which may be null.
 */
interface DataSource {
    /**
     * A suspend function, so it must be called from a coroutine; null is a valid answer.
     */
    suspend fun handle(dataRequest: DataRequest): Any?
}
