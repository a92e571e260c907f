/*
 * Runs one of many unrelated callback roles, chosen by the integer kind, and casts payload to
 * whatever that role needs. The roles are matching views against a class list, registering
 * instances for a message channel and replying with a wrapped result, posting gzip-compressed JSON
 * over HTTP, turning replies into callback failures, building objects for Gson, cancelling or
 * releasing pending work, and answering method-channel calls. Every method casts payload without
 * checking it, so a kind paired with the wrong payload type fails with ClassCastException. The
 * backup calls create further instances of this class (kinds 17, 19 and 20) around a
 * ReplyForwarder and register them as task success listeners.
 */
package app.bridge

import accounts.AccountBridge
import android.accounts.Account
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.view.View
import android.webkit.WebStorage
import backend.TransportBackend
import blockstore.BackupFeatures
import callbacks.CallbackFailures
import calls.ApiCallBuilder
import channel.ChannelResult
import channel.MessageListener
import channel.MethodHandler
import channel.MethodInvocation
import channel.ReplyCallback
import checks.Checks
import com.google.gson.internal.ObjectConstructor
import com.google.gson.internal.UnsafeAllocator
import com.google.gson.internal.reflect.ReflectionHelper
import components.ComponentFactory
import encoding.EncodingException
import features.Feature
import `in`.syncgaze.app_mail.MainActivity
import json.JsonEncoderContext
import logging.TransportLog
import matching.ViewMatcher
import messaging.ResultCallback
import model.LogResponse
import plugin.ErrorReplier
import registry.ComponentLookup
import remote.ClientCall
import remote.StoreCall
import requests.DeleteRequest
import requests.RetrieveRequest
import requests.StoreRequest
import results.ReplyForwarder
import service.IntentUtils
import service.ServiceRequest
import tasks.CompletionListener
import tasks.PendingTask
import tasks.SuccessListener
import tasks.TaskExecutors
import transport.HttpRequest
import transport.HttpResponse
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.ScheduledFuture
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * Handler whose behaviour is selected by [kind]; [payload] holds the object that behaviour works on.
 */
class MultiHandler(@JvmField val kind: Int, @JvmField val payload: Any?) : MethodHandler, MessageListener,
    ViewMatcher, SuccessListener, ObjectConstructor<Any>, CompletionListener, ReplyCallback, ComponentFactory {

    /**
     * Returns true at the first class in the payload array that accepts the view through
     * isInstance, so subclasses of a listed class also match; an empty array gives false.
     */
    override fun matchesAnyClass(view: View): Boolean {
        val classes = payload as Array<Class<*>>
        for (type in classes) {
            if (type.isInstance(view))
                return true
        }
        return false
    }

    /**
     * Ignores kind and hands the result unchanged to the ReplyForwarder held in payload.
     */
    override fun forward(result: Any?) {
        (payload as ReplyForwarder).deliver(result)
    }

    /**
     * Kind 5 registers the shared WebStorage singleton under the identifier in the first message
     * argument, and every other kind registers a new ApiInstance. Either way the reply is [null]
     * on success or a three-element error list on failure.
     */
    override fun invokeWithResult(message: Any?, reply: ResultCallback) {
        when (kind) {
            5 -> {
                val api = payload as WebStorageApi
                val args = message as List<Any?>
                // The identifier must arrive as a Long, and this cast sits outside the try, so a
                // failing cast throws instead of producing an error reply.
                val identifier = args[0] as Long
                val wrapped: List<Any?> = try {
                    api.registrar.instanceManager.addInstance(identifier, WebStorage.getInstance())
                    listOf(null)
                } catch (exception: Throwable) {
                    // An ApiError keeps its own code, message and details, and any other throwable
                    // becomes name, text and a cause-plus-stack-trace string, so the error list
                    // always has three entries. For example, IllegalStateException("x") becomes
                    // ["IllegalStateException", "java.lang.IllegalStateException: x", "Cause:
                    // null, Stacktrace: ..."].
                    if (exception is ApiError) {
                        listOf(exception.code, exception.message, exception.details)
                    } else {
                        listOf(
                            exception.javaClass.simpleName,
                            exception.toString(),
                            "Cause: ${exception.cause}, Stacktrace: ${Log.getStackTraceString(exception)}"
                        )
                    }
                }
                // The reply is sent once per call, whether or not registration threw.
                reply.reply(wrapped)
            }
            else -> {
                val api = payload as ApiHolder
                val args = message as List<Any?>
                val identifier = args[0] as Long
                val wrapped: List<Any?> = try {
                    // Each call creates a fresh ApiInstance that is given the holder, and it is
                    // stored under the caller's identifier.
                    api.registrar.instanceManager.addInstance(identifier, ApiInstance(api))
                    listOf(null)
                } catch (exception: Throwable) {
                    if (exception is ApiError) {
                        listOf(exception.code, exception.message, exception.details)
                    } else {
                        listOf(
                            exception.javaClass.simpleName,
                            exception.toString(),
                            "Cause: ${exception.cause}, Stacktrace: ${Log.getStackTraceString(exception)}"
                        )
                    }
                }
                reply.reply(wrapped)
            }
        }
    }

    /**
     * Posts the request body as gzip-compressed JSON and turns the outcome into an HttpResponse of
     * status, optional redirect URL and next-request delay in milliseconds. Failures while
     * connecting or writing the body return 500 or 400 with a delay of 0, while an IOException
     * from reading the status still propagates.
     */
    @Throws(IOException::class)
    fun sendRequest(request: HttpRequest): HttpResponse {
        val backend = payload as TransportBackend
        val url = request.url
        val tag = TransportLog.tag("CctTransportBackend")
        if (Log.isLoggable(tag, Log.INFO)) {
            Log.i(tag, String.format("Making request to: %s", url))
        }
        val connection = url.openConnection() as HttpURLConnection
        // The connect timeout is fixed at 30000 ms and the read timeout comes from the backend.
        connection.connectTimeout = 30000
        connection.readTimeout = backend.readTimeout
        connection.doOutput = true
        // Redirects are not followed here; 301, 302 and 307 are returned below with their Location
        // so the caller decides what to do.
        connection.instanceFollowRedirects = false
        connection.requestMethod = "POST"
        connection.setRequestProperty("User-Agent", "datatransport/3.1.9 android/")
        // This header must match the GZIPOutputStream wrapping the body below, and Accept-Encoding
        // lets the server compress its reply, which the end of this method handles.
        connection.setRequestProperty("Content-Encoding", "gzip")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept-Encoding", "gzip")
        val apiKey = request.apiKey
        // The key header is sent only when the request carries a key.
        if (apiKey != null) {
            connection.setRequestProperty("X-Goog-Api-Key", apiKey)
        }
        try {
            // The inner use closes the gzip stream, which writes the gzip trailer, so the body is
            // complete only once both blocks exit.
            connection.outputStream.use { outputStream ->
                GZIPOutputStream(outputStream).use { stream ->
                    val dataEncoder = backend.dataEncoder
                    val body = request.body
                    val writer = BufferedWriter(OutputStreamWriter(stream))
                    // The second element of the encoder pair holds the encoder tables and the
                    // null-skipping flag that the JSON context applies while writing the body.
                    val config = dataEncoder.second
                    val context = JsonEncoderContext(
                        writer, config.objectEncoders, config.valueEncoders,
                        config.fallbackEncoder, config.ignoreNullValues
                    )
                    context.add(body)
                    // The BufferedWriter itself is never closed, so this flush is what moves the
                    // buffered JSON into the gzip stream; without it the tail of the body would be
                    // lost.
                    context.finishNested()
                    context.writer.flush()
                }
            }
        } catch (e: ConnectException) {
            // ConnectException and UnknownHostException extend IOException, so they must be caught
            // before the general IOException clause. This order makes an unreachable host count as
            // 500 and any other write failure as 400.
            TransportLog.error("CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return HttpResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, null, 0L)
        } catch (e: UnknownHostException) {
            TransportLog.error("CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return HttpResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, null, 0L)
        } catch (e: EncodingException) {
            TransportLog.error("CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return HttpResponse(HttpURLConnection.HTTP_BAD_REQUEST, null, 0L)
        } catch (e: IOException) {
            TransportLog.error("CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return HttpResponse(HttpURLConnection.HTTP_BAD_REQUEST, null, 0L)
        }
        // Reading the status waits for the server, and an IOException thrown here leaves the
        // method.
        val responseCode = connection.responseCode
        val statusTag = TransportLog.tag("CctTransportBackend")
        if (Log.isLoggable(statusTag, Log.INFO)) {
            Log.i(statusTag, String.format("Status Code: %d", responseCode))
        }
        TransportLog.debug("CctTransportBackend", "Content-Type: %s", connection.getHeaderField("Content-Type"))
        TransportLog.debug("CctTransportBackend", "Content-Encoding: %s", connection.getHeaderField("Content-Encoding"))
        if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == 307) {
            val location = connection.getHeaderField("Location")
            return HttpResponse(responseCode, URL(location), 0L)
        }
        // Any other non-200 status, such as 404 or 503, returns without reading the body, with no
        // URL and a delay of 0.
        if (responseCode != HttpURLConnection.HTTP_OK)
            return HttpResponse(responseCode, null, 0L)
        // A 200 body is decompressed only when the server reports gzip Content-Encoding, then
        // parsed, and only its nextRequestMillis is kept.
        return connection.inputStream.use { inputStream ->
            val stream = if ("gzip" == connection.getHeaderField("Content-Encoding")) GZIPInputStream(inputStream) else inputStream
            stream.use {
                HttpResponse(responseCode, null, LogResponse.parse(BufferedReader(InputStreamReader(it))).nextRequestMillis)
            }
        }
    }

    /**
     * Kinds 0 to 4, 6, 7 and 9 pick their own type name and channel message, and every other kind
     * falls through to the X509Certificate pair.
     */
    override fun handleReply(reply: Any?) {
        when (kind) {
            0 -> relayReply(reply, "WebResourceError", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebResourceError.pigeon_newInstance'.")
            1 -> relayReply(reply, "WebResourceRequest", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebResourceRequest.pigeon_newInstance'.")
            2 -> relayReply(reply, "WebResourceResponse", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebResourceResponse.pigeon_newInstance'.")
            3 -> relayReply(reply, "WebSettings", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebSettings.pigeon_newInstance'.")
            4 -> relayReply(reply, "WebStorage", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebStorage.pigeon_newInstance'.")
            6 -> relayReply(reply, "WebView", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebView.pigeon_newInstance'.")
            7 -> relayReply(reply, "WebViewClient", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewClient.pigeon_newInstance'.")
            9 -> relayReply(reply, "WebViewPoint", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewPoint.pigeon_newInstance'.")
            else -> relayReply(reply, "X509Certificate", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.X509Certificate.pigeon_newInstance'.")
        }
    }

    // Hands an error reply, or a channel error when no list came back, to the pending callback.
    private fun relayReply(reply: Any?, typeName: String, channelError: String) {
        val callback = (payload as CallbackHolder).callback
        // A list longer than one element is treated as an error triple of code, message and
        // details. A shorter list such as [null] triggers nothing, and a non-list, including null,
        // becomes a "channel-error" failure with empty details.
        if (reply is List<*>) {
            if (reply.size > 1) {
                CallbackFailures.failWith(ApiError(reply[0] as String, reply[1] as String, reply[2] as String?), typeName, callback)
            }
        } else {
            CallbackFailures.failWithChannelError("channel-error", channelError, "", typeName, callback)
        }
    }

    /**
     * Both construction paths wrap any failure in a RuntimeException whose message names the
     * constructor or the type.
     */
    override fun construct(): Any {
        return when (kind) {
            15 -> {
                val constructor = payload as Constructor<Any>
                try {
                    // Kind 15 calls a no-argument constructor. Other kinds build the object
                    // through UnsafeAllocator without calling a constructor.
                    constructor.newInstance()
                } catch (e: InstantiationException) {
                    throw RuntimeException("Failed to invoke constructor '" + ReflectionHelper.constructorToString(constructor) + "' with no args", e)
                } catch (e: InvocationTargetException) {
                    // The target's cause is passed on so the exception thrown inside the
                    // constructor is reported instead of the reflective wrapper.
                    throw RuntimeException("Failed to invoke constructor '" + ReflectionHelper.constructorToString(constructor) + "' with no args", e.cause)
                } catch (e: IllegalAccessException) {
                    throw RuntimeException(
                        "Unexpected IllegalAccessException occurred (Gson 2.12.0). Certain ReflectionAccessFilter features require Java >= 9 to work correctly. If you are not using ReflectionAccessFilter, report this to the Gson maintainers.",
                        e
                    )
                }
            }
            else -> {
                val type = payload as Class<*>
                try {
                    // UnsafeAllocator creates the object without running any constructor or field
                    // initializer, so every field starts at its default value (0, false or null).
                    UnsafeAllocator.INSTANCE.newInstance(type)
                } catch (e: Exception) {
                    throw RuntimeException(
                        "Unable to create instance of " + type + ". Registering an InstanceCreator or a TypeAdapter for this type, or adding a no-args constructor may fix this problem.",
                        e
                    )
                }
            }
        }
    }

    /**
     * Ignores the container and returns payload as it stands for any kind.
     */
    override fun getPayload(container: ComponentLookup): Any? {
        return payload
    }

    /**
     * Kind 12 finishes the intent, kind 13 completes the request's completion with null, and every
     * other kind cancels the future without interrupting work already running. The task argument
     * is not used.
     */
    override fun cancelOrRelease(task: PendingTask) {
        when (kind) {
            12 -> IntentUtils.finishIntent(payload as Intent)
            13 -> (payload as ServiceRequest).completion.trySetResult(null)
            else -> (payload as ScheduledFuture<*>).cancel(false)
        }
    }

    /**
     * Kind 18 serves the account and backup methods through the AccountBridge, and any other kind
     * serves the activity's link and device-name methods. Unknown method names answer
     * notImplemented.
     */
    override fun onMethodCall(call: MethodInvocation, result: ChannelResult) {
        when (kind) {
            18 -> {
                val bridge = payload as AccountBridge
                when (call.method) {
                    "clearBackup" -> {
                        // Deletes the backup entry stored under "sg_accounts". Success goes
                        // through a kind 17 handler around ReplyForwarder mode 2 and failure
                        // through ErrorReplier, and both are attached with the main-thread
                        // executor so the channel result is answered on the main thread.
                        val store = bridge.backupStore
                        val keys = listOf("sg_accounts")
                        val request = DeleteRequest(keys, false)
                        val builder = ApiCallBuilder()
                        builder.features = arrayOf<Feature>(BackupFeatures.clearFeature)
                        builder.executor = ClientCall(store, request, 22)
                        builder.autoResolveMissingFeatures = false
                        builder.methodKey = 1669
                        val task = store.execute(1, builder.build())
                        val listener = ReplyForwarder(result, 2)
                        val executor = TaskExecutors.mainThread
                        task.addOnSuccessListener(executor, MultiHandler(17, listener))
                        task.addOnFailureListener(executor, ErrorReplier(result, 2))
                    }
                    "readBackup" -> {
                        // Reads the same "sg_accounts" entry, answering success through a kind 20
                        // handler with ReplyForwarder mode 1 and failure through ErrorReplier mode
                        // 4.
                        val store = bridge.backupStore
                        val keys = listOf("sg_accounts")
                        val request = RetrieveRequest(keys, false)
                        val builder = ApiCallBuilder()
                        builder.features = arrayOf<Feature>(BackupFeatures.readFeature)
                        builder.executor = ClientCall(store, request, 23)
                        builder.autoResolveMissingFeatures = false
                        builder.methodKey = 1668
                        val task = store.execute(0, builder.build())
                        val listener = ReplyForwarder(result, 1)
                        val executor = TaskExecutors.mainThread
                        task.addOnSuccessListener(executor, MultiHandler(20, listener))
                        task.addOnFailureListener(executor, ErrorReplier(result, 4))
                    }
                    "writeBackup" -> {
                        // The channel argument must be a ByteArray, and that is what gets stored
                        // under the key.
                        val bytes = call.arguments as ByteArray
                        val store = bridge.backupStore
                        Checks.requireNotEmpty("sg_accounts", "key cannot be null or empty")
                        val request = StoreRequest(bytes, true, "sg_accounts")
                        val builder = ApiCallBuilder()
                        builder.features = arrayOf<Feature>(BackupFeatures.storeFeature, BackupFeatures.backupFeature)
                        builder.executor = StoreCall(store, request)
                        builder.methodKey = 1645
                        builder.autoResolveMissingFeatures = false
                        val task = store.execute(1, builder.build())
                        val listener = ReplyForwarder(result, 0)
                        val executor = TaskExecutors.mainThread
                        task.addOnSuccessListener(executor, MultiHandler(19, listener))
                        task.addOnFailureListener(executor, ErrorReplier(result, 3))
                    }
                    "takeAddAccountRequest" -> {
                        // Read-and-clear: the flag is returned once and reset first, so a second
                        // call with no new request answers false.
                        val latest = AccountBridge.addAccountRequested
                        AccountBridge.addAccountRequested = false
                        result.success(latest)
                    }
                    "syncSystemAccounts" -> {
                        // Reconciles the device accounts of this account type with the incoming
                        // list of maps carrying "id" and "email", and answers with the ids treated
                        // as removed by the user.
                        val incomingAccounts = call.arguments as List<Map<String, String?>>
                        val am = bridge.accountManager
                        val prefs = bridge.prefs

                        val knownIds = prefs.getStringSet("known_ids", emptySet()) ?: emptySet()

                        // System accounts are keyed by their "user_id" data. An account without it
                        // lands under "", and when ids repeat the last account wins.
                        val systemAccountMap = am.getAccountsByType("in.syncgaze.account")
                            .associateBy { am.getUserData(it, "user_id") ?: "" }

                        // Entries with a missing or empty id are dropped, and the last entry wins
                        // for a repeated id.
                        val incomingMap = incomingAccounts.associateBy { it["id"] ?: "" }
                            .filterKeys { it.isNotEmpty() }

                        // Known ids that no longer have a system account were removed by the user.
                        val removedIds = incomingMap.keys.filter { it in knownIds && it !in systemAccountMap }
                            .toSet()
                        // Worked example: with known {a,b}, incoming {a,b,c} and system {a}, the
                        // removed set is {b}. Only c gets added here, and b is not re-created.
                        incomingMap.forEach { (id, details) ->
                            if (id !in removedIds && id !in systemAccountMap) {
                                // The account is named by its email, or by the id when there is no
                                // email. The user_id is attached only when adding succeeds, for
                                // example not when an account with that name and type already
                                // exists.
                                val addedAccount = Account(details["email"] ?: id, "in.syncgaze.account")
                                if (am.addAccountExplicitly(addedAccount, null, null))
                                    am.setUserData(addedAccount, "user_id", id)
                            }
                        }

                        // Drops system accounts missing from the incoming ids, which includes any
                        // account filed under "" because "" never survives the incoming filter.
                        systemAccountMap.forEach { (id, account) ->
                            if (id !in incomingMap)
                                am.removeAccountExplicitly(account)
                        }

                        // Stores the incoming ids minus the removed ones; the example above stores
                        // {a,c}. A later call that still sends b would add it back, since b is no
                        // longer known.
                        prefs.edit().putStringSet("known_ids", if (removedIds.isEmpty()) incomingMap.keys.toSet() else incomingMap.keys.filter { it !in removedIds }.toSet()).apply()

                        // The removed ids go back to the caller so it can drop them on its side.
                        result.success(removedIds.toList())
                    }
                    else -> result.notImplemented()
                }
            }
            else -> {
                val activity = payload as MainActivity
                val method = call.method
                // The stored link, or null, is answered once and then cleared, so later calls get
                // null.
                if (method == "takeInitialLink") {
                    val link = activity.initialLink
                    result.success(link)
                    activity.initialLink = null
                } else if (method == "deviceName") {
                    // Falls back to the build properties when the global device_name is missing or
                    // blank. The manufacturer gets an upper-case first letter and is left out when
                    // the model already starts with it, ignoring case. For example, "acme" with
                    // "X1" gives "Acme X1", while "acme" with "ACME X1" gives "ACME X1".
                    var name: String? = Settings.Global.getString(activity.contentResolver, "device_name")
                    if (name == null || name.isBlank()) {
                        var manufacturer: String = Build.MANUFACTURER
                        if (manufacturer.length > 0) {
                            manufacturer = manufacturer[0].toString().uppercase(Locale.ROOT) + manufacturer.substring(1)
                        }
                        val model: String = Build.MODEL
                        name = if (!model.startsWith(manufacturer, ignoreCase = true)) "$manufacturer $model" else model
                    }
                    result.success(name)
                } else {
                    result.notImplemented()
                }
            }
        }
    }
}
