package app.bridge

import android.webkit.WebStorage

/** An error of the WebView bridge, handed to the Dart side as code, message and details. */
class ApiError(val code: String, override val message: String?, val details: Any?) : Throwable(message)

/** Keeps the bridge's instances by the identifier the Dart side gave them. */
class InstanceManager {
    val instances = HashMap<Long, Any>()

    fun addInstance(identifier: Long, instance: Any) {
        require(identifier !in instances) { "Identifier has already been added: $identifier" }
        instances[identifier] = instance
    }
}

class ApiRegistrar {
    val instanceManager = InstanceManager()
}

/** The API of [WebStorage]. */
class WebStorageApi(val registrar: ApiRegistrar)

/** An API whose instances are [ApiInstance]s. */
class ApiHolder(val registrar: ApiRegistrar)

class ApiInstance(val api: ApiHolder)

/** Holds the callback of a pending new-instance message. */
class CallbackHolder(val callback: (Result<Unit>) -> Unit)
