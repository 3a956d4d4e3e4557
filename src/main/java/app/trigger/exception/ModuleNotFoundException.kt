package app.trigger.exception

/**
 * The module has not been registered for campaign evaluation.
 */
class ModuleNotFoundException : Exception()
