package worker

import android.content.Context

/** A background task: run() calls processQueue between the start and stop hooks. */
abstract class Worker(val context: Context) {
    open fun onWorkerStarted() {}
    open fun onWorkerStopped() {}
    open fun processQueue() {}

    fun run() {
        onWorkerStarted()
        try {
            processQueue()
        } finally {
            onWorkerStopped()
        }
    }
}
