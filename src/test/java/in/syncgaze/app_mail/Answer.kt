package `in`.syncgaze.app_mail

import plugin.PluginResult

/** Records the answer to one channel call as the text the launcher prints. */
class Answer : PluginResult {
    var text: String? = null

    override fun success(result: Any?) {
        text = if (result is ByteArray) "bytes:" + String(result) else result.toString()
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        text = "error $errorCode: $errorMessage"
    }

    override fun notImplemented() {
        text = "not implemented"
    }
}
