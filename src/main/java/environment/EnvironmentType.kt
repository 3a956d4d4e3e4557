package environment

/**
 * Which backend environment an instance talks to; DEFAULT follows the app's build type.
 */
enum class EnvironmentType {
    DEFAULT,
    LIVE,
    TEST
}
