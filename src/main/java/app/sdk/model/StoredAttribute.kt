package app.sdk.model

/**
 * An attribute as stored in the instance's database; the value is its text form.
 */
class StoredAttribute(val name: String, val value: String, val lastTrackedTime: Long)
