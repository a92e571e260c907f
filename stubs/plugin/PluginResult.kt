// Stand-in for the Flutter method call's result.
package plugin

interface PluginResult {
    fun success(result: Any?)
    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    fun notImplemented()
}
