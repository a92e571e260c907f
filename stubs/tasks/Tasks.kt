// Stand-in for the Google Play services task API.
package tasks

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

/**
 * Imitates part of the Play services task API. PendingTask only succeeds or fails and takes no
 * completion listener, unlike a real Task, which can also be cancelled and accepts one.
 */
fun interface SuccessListener {
    fun forward(result: Any?)
}

fun interface FailureListener {
    fun onFailure(exception: Exception)
}

fun interface CompletionListener {
    fun cancelOrRelease(task: PendingTask)
}

/** Completes once; each listener runs on its executor when the task completes, or at once if it has. */
class PendingTask {
    private var complete = false
    private var result: Any? = null
    private var exception: Exception? = null
    private val waiting = ArrayList<Runnable>()

    fun addOnSuccessListener(executor: Executor, listener: SuccessListener) =
        whenComplete(executor) { if (exception == null) listener.forward(result) }

    fun addOnFailureListener(executor: Executor, listener: FailureListener) =
        whenComplete(executor) { exception?.let(listener::onFailure) }

    fun trySetResult(value: Any?) = complete(value, null)

    fun trySetException(e: Exception) = complete(null, e)

    @Synchronized
    private fun complete(value: Any?, e: Exception?): Boolean {
        if (complete) return false
        complete = true
        result = value
        exception = e
        waiting.forEach(Runnable::run)
        waiting.clear()
        return true
    }

    @Synchronized
    private fun whenComplete(executor: Executor, action: () -> Unit): PendingTask {
        val run = Runnable { executor.execute(action) }
        if (complete) run.run() else waiting.add(run)
        return this
    }
}

object TaskExecutors {
    val mainThread = Executor { Handler(Looper.getMainLooper()).post(it) }
}
