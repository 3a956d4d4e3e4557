/*
 * Returns an optional, untyped value as an ApiResult; the value defaults to null.
 */
package app.sdk.model

class ValueHolder(val value: Any? = null) : ApiResult
