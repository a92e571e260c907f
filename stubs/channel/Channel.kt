// Stand-in for the Flutter method channel API: the call, its handler, its result and the channel.
package channel

import android.util.Log
import host.BinaryMessenger
import messaging.ResultCallback

class MethodInvocation(val method: String, val arguments: Any?)

typealias ChannelResult = plugin.PluginResult

fun interface MethodHandler {
    fun onMethodCall(call: MethodInvocation, result: ChannelResult)
}

fun interface MessageListener {
    fun invokeWithResult(message: Any?, reply: ResultCallback)
}

fun interface ReplyCallback {
    fun handleReply(reply: Any?)
}

/** Hands each call sent on [name] to its handler; a handler that throws is answered with an error. */
class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodHandler) {
        messenger.setHandler(name) { call, result ->
            try {
                handler.onMethodCall(call, result)
            } catch (e: RuntimeException) {
                result.error("error", e.message, Log.getStackTraceString(e))
            }
        }
    }
}
