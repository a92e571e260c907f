package results

import plugin.PluginResult

/** Answers a channel call with a finished Block Store task's result: 0 write, 1 read, 2 clear. */
class ReplyForwarder(private val result: PluginResult, private val kind: Int) {
    fun deliver(value: Any?) {
        when (kind) {
            1 -> result.success((value as Map<*, *>)["sg_accounts"])
            else -> result.success(value)
        }
    }
}
