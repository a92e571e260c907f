// Stand-in for the log transport's JSON encoder, writing through android.util.JsonWriter.
package json

import android.util.JsonWriter
import encoding.EncodingException
import java.io.Writer

fun interface ObjectEncoder {
    fun encode(value: Any, context: JsonEncoderContext)
}

class JsonEncoderConfig(
    val objectEncoders: Map<Class<*>, ObjectEncoder>,
    val valueEncoders: Map<Class<*>, (Any) -> String>,
    val fallbackEncoder: ObjectEncoder,
    val ignoreNullValues: Boolean
) {
    companion object {
        val failingEncoder = ObjectEncoder { value, _ ->
            throw EncodingException("Couldn't find encoder for type ${value.javaClass.canonicalName}")
        }
    }
}

class JsonEncoderContext(
    val writer: Writer,
    private val objectEncoders: Map<Class<*>, ObjectEncoder>,
    private val valueEncoders: Map<Class<*>, (Any) -> String>,
    private val fallbackEncoder: ObjectEncoder,
    private val ignoreNullValues: Boolean
) {
    private val json = JsonWriter(writer)
    private var open = 0

    /** Writes [value]; an object with an encoder is left open for [finishNested]. */
    fun add(value: Any) {
        val encoder = objectEncoders[value.javaClass]
        if (encoder == null) return write(value)
        json.beginObject()
        open++
        encoder.encode(value, this)
    }

    fun add(name: String, value: Any?): JsonEncoderContext {
        if (value != null || !ignoreNullValues) {
            json.name(name)
            write(value)
        }
        return this
    }

    fun finishNested() {
        while (open > 0) {
            json.endObject()
            open--
        }
    }

    private fun write(value: Any?) {
        val valueEncoder = value?.let { valueEncoders[it.javaClass] }
        when {
            value == null -> json.nullValue()
            valueEncoder != null -> json.value(valueEncoder(value))
            value is String -> json.value(value)
            value is Boolean -> json.value(value)
            value is Number -> json.value(value)
            value is Collection<*> -> {
                json.beginArray()
                value.forEach(::write)
                json.endArray()
            }
            value is Map<*, *> -> {
                json.beginObject()
                value.forEach { (name, item) -> add(name.toString(), item) }
                json.endObject()
            }
            else -> {
                json.beginObject()
                (objectEncoders[value.javaClass] ?: fallbackEncoder).encode(value, this)
                json.endObject()
            }
        }
    }
}
