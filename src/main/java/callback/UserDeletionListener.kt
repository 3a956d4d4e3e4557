/*
 * A fun interface, so a lambda can receive the user deletion data.
 */
package callback

import model.UserDeletionData

fun interface UserDeletionListener {
    fun onResult(data: UserDeletionData)
}
