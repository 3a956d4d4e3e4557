package app.sdk.model

/**
 * A successful API result with its data.
 */
class SuccessResult(val data: Any) : ApiResult
