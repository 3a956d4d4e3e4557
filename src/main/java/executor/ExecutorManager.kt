package executor

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The executors shared by every instance: a pool for background work, one thread for work that
 * must run in order, and the main thread's handler.
 */
object ExecutorManager {
    /**
     * A cached pool makes threads on demand and ends them after they idle, with no upper bound.
     */
    private val executor: ExecutorService = Executors.newCachedThreadPool()

    /**
     * One thread, so tasks run one at a time in submission order.
     */
    val taskExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Lazy, so the main looper is only looked up on first use.
     */
    val mainThreadHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    fun getExecutor(): ExecutorService = executor

    fun getMainHandler(): Handler = mainThreadHandler
}
