package session

/**
 * Why a test session ended.
 */
enum class SessionTerminationType { SESSION_TIMEOUT, NEW_TEST_SESSION }
