package requests

/**
 * The token the gatekeeper gave, or null when it gave none.
 */
class AuthorizeDeviceResponse(val isSuccess: Boolean, val token: String?)
