package tasks

import logger.Logger
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * An instance's task runner: one thread that runs the queued work in order. A failing task is
 * logged and the next one runs.
 */
class TaskHandler(private val logger: Logger) {
    private val tag = "Core_TaskHandler"

    /**
     * One thread, so tasks run one at a time in the order they were submitted.
     */
    private val executor = Executors.newSingleThreadExecutor()

    fun submit(block: () -> Unit): Future<*> = executor.submit {
        try {
            block()
        } catch (throwable: Throwable) {
            logger.log(1, throwable) { "$tag submit() : " }
        }
    }

    fun submit(task: SdkTask): Future<*> {
        logger.log { "$tag submit() : ${task.tag}" }
        return submit(task.block)
    }

    fun execute(block: () -> Unit) {
        submit(block)
    }

    fun execute(task: SdkTask) {
        submit(task)
    }

    fun addTask(task: SdkTask) {
        submit(task)
    }

    /**
     * Runs the block once all the work queued before it has run.
     */
    fun addOnComplete(block: () -> Unit) {
        // This holds only because the executor runs one task at a time, in order.
        submit(block)
    }
}
