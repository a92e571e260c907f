// Stand-ins: the Flutter method call's result, and the Block Store call that stores bytes.
package plugin

import blockstore.BackupStore
import calls.RemoteCall
import requests.StoreRequest

interface PluginResult {
    fun success(result: Any?)
    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    fun notImplemented()
}

/** Stores the request's bytes under its key; answers the number of bytes stored. */
class ArgumentPair(private val store: BackupStore, private val request: StoreRequest) : RemoteCall {
    override fun invoke(): Any {
        store.entries[request.key] = request.bytes
        return request.bytes.size
    }
}
