package app.sdk.model

/**
 * The result of an API call.
 */
interface ApiResult
