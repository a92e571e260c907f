/*
 * Runs a loopback HttpServer to check MultiHandler kind 21 with a TransportBackend. It posts a
 * LogBatch and maps the answer to an HttpResponse of status, redirect URL and wait in
 * milliseconds. The server keeps the last request's headers and gunzipped body. It answers with
 * whatever code, header and bytes the test set last.
 */
package app.bridge

import backend.TransportBackend
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import model.LogBatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import transport.HttpRequest
import transport.HttpResponse
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

@RunWith(RobolectricTestRunner::class)
class SendRequestTest {
    private val host = InetAddress.getLoopbackAddress()
    private var code = 200
    private var answer = ByteArray(0)
    private var answerHeader = "X-None" to ""
    private var headers = Headers()
    private var body = ""
    private val server = HttpServer.create(InetSocketAddress(host, 0), 0).apply {
        createContext("/") { exchange ->
            headers = exchange.requestHeaders
            // The body is always read through GZIPInputStream, so every request must arrive
            // gzip-compressed.
            body = GZIPInputStream(exchange.requestBody).reader().readText()
            exchange.responseHeaders.add(answerHeader.first, answerHeader.second)
            // A length of -1 tells HttpServer there is no response body.
            exchange.sendResponseHeaders(code, if (answer.isEmpty()) -1 else answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        start()
    }
    private val url = URL("http", host.hostAddress, server.address.port, "/log")
    private val batch = LogBatch(listOf(mapOf("source" to 1, "payload" to "a".toByteArray()), mapOf("source" to 2)))

    private fun send(body: LogBatch = batch, apiKey: String? = null, to: URL = url) =
        MultiHandler(21, TransportBackend()).sendRequest(HttpRequest(to, body, apiKey))

    @After
    fun stop() = server.stop(0)

    @Test
    fun batchIsPostedAsGzipJsonAndTheWaitIsRead() {
        val gzipped = ByteArrayOutputStream()
        GZIPOutputStream(gzipped).use { it.write("{\"nextRequestWaitMillis\":\"1500\"}".toByteArray()) }
        answer = gzipped.toByteArray()
        answerHeader = "Content-Encoding" to "gzip"
        // The wait arrives as the string "1500" inside a gzipped answer and is still read as 1500.
        assertEquals(HttpResponse(200, null, 1500), send(apiKey = "key"))
        // The backend's ByteArray value encoder Base64-encodes the byte payload "a" to "YQ==".
        assertEquals("{\"logRequest\":[{\"source\":1,\"payload\":\"YQ==\"},{\"source\":2}]}", body)
        val names = listOf("Content-Encoding", "Content-Type", "Accept-Encoding", "X-Goog-Api-Key")
        assertEquals(listOf("gzip", "application/json", "gzip", "key"), names.map(headers::getFirst))
        answer = "{\"nextRequestWaitMillis\":25}".toByteArray()
        answerHeader = "X-None" to ""
        assertEquals(HttpResponse(200, null, 25), send())
        // Without an API key, the X-Goog-Api-Key header is left out.
        assertEquals(null, headers.getFirst("X-Goog-Api-Key"))
    }

    @Test
    fun redirectsAndOtherCodesComeBackAsTheyAre() {
        code = 302
        answerHeader = "Location" to "http://mail.test/next"
        // The 302 is not followed: its Location comes back as the redirect, with a wait of 0.
        assertEquals(HttpResponse(302, URL("http://mail.test/next"), 0), send())
        code = 404
        assertEquals(HttpResponse(404, null, 0), send())
    }

    @Test
    fun failuresBeforeTheAnswerBecomeCodes() {
        // The socket closes on leaving use, so nothing listens on that port and the connection
        // fails, which is reported as 500.
        val closedPort = ServerSocket(0, 1, host).use { it.localPort }
        assertEquals(HttpResponse(500, null, 0), send(to = URL("http", host.hostAddress, closedPort, "/log")))
        // No encoder handles a plain Any, so the fallback throws EncodingException and the request
        // is reported as 400.
        assertEquals(HttpResponse(400, null, 0), send(LogBatch(listOf(mapOf("when" to Any())))))
    }
}
