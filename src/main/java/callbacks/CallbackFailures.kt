package callbacks

import app.bridge.ApiError

/** Hands a pending callback of the WebView bridge its failure. */
object CallbackFailures {
    fun failWith(error: ApiError, typeName: String, callback: (Result<Unit>) -> Unit) {
        callback(Result.failure(error))
    }

    fun failWithChannelError(code: String, message: String, details: String, typeName: String, callback: (Result<Unit>) -> Unit) {
        failWith(ApiError(code, message, details), typeName, callback)
    }
}
