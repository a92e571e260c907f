// Stand-in for the Flutter host: the activity, its engine, the engine's messenger and plugin
// registration. The Dart side is played by whoever calls BinaryMessenger.send.
package host

import android.app.Activity
import android.content.Context
import android.os.Bundle
import channel.MethodHandler
import channel.MethodInvocation
import plugin.PluginResult

interface FlutterPlugin {
    fun onAttachedToEngine(context: Context, messenger: BinaryMessenger)
}

class BinaryMessenger {
    private val handlers = HashMap<String, MethodHandler>()

    fun setHandler(channel: String, handler: MethodHandler) {
        handlers[channel] = handler
    }

    /** Sends a call from the Dart side; [result] gets the answer. */
    fun send(channel: String, method: String, arguments: Any?, result: PluginResult) {
        handlers.getValue(channel).onMethodCall(MethodInvocation(method, arguments), result)
    }
}

class FlutterEngine(context: Context) {
    private val applicationContext: Context = context.applicationContext
    val messenger = BinaryMessenger()

    fun addPlugin(plugin: FlutterPlugin) = plugin.onAttachedToEngine(applicationContext, messenger)
}

open class FlutterActivity : Activity() {
    lateinit var flutterEngine: FlutterEngine

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine(this)
        configureFlutterEngine(flutterEngine)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
