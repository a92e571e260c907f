// Stand-in for the log transport's backend: its read timeout and its JSON encoder for a LogBatch.
package backend

import android.util.Base64
import json.JsonEncoderConfig
import json.ObjectEncoder
import model.LogBatch

class TransportBackend(val readTimeout: Int = 40000) {
    val dataEncoder = Pair(
        "application/json",
        JsonEncoderConfig(
            mapOf(LogBatch::class.java to ObjectEncoder { batch, context -> context.add("logRequest", (batch as LogBatch).events) }),
            mapOf(ByteArray::class.java to { bytes: Any -> Base64.encodeToString(bytes as ByteArray, Base64.NO_WRAP) }),
            JsonEncoderConfig.failingEncoder,
            true
        )
    )
}
