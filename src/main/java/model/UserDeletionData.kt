package model

/**
 * The outcome of deleting the user with [uniqueId].
 */
class UserDeletionData(val uniqueId: String, val isSuccessful: Boolean)
