package tasks

/**
 * A named unit of work for an instance's task runner.
 */
class SdkTask(val tag: String, val isSynchronous: Boolean, val block: () -> Unit)
