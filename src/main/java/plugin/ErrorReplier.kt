package plugin

import tasks.FailureListener

/** Answers a channel call whose Block Store task failed: 2 clear, 3 write, 4 read. */
class ErrorReplier(private val result: PluginResult, private val kind: Int) : FailureListener {
    override fun onFailure(exception: Exception) {
        val code = when (kind) {
            2 -> "clear_failed"
            3 -> "write_failed"
            else -> "read_failed"
        }
        result.error(code, exception.message, null)
    }
}
