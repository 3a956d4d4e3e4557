/*
 * Whether the backend accepted a user deletion request.
 */
package requests

class DeleteUserResponse(val isSuccess: Boolean)
