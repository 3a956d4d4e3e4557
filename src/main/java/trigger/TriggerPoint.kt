package trigger

/**
 * A point in the app where in-app campaigns may show, by name.
 */
class TriggerPoint(val name: String)
