// Stand-ins for the log transport's request body and response.
package model

import android.util.JsonReader
import java.io.Reader

/** The events to send, each a map of JSON values. */
class LogBatch(val events: List<Map<String, Any?>>)

class LogResponse(val nextRequestMillis: Long) {
    companion object {
        fun parse(reader: Reader): LogResponse {
            val json = JsonReader(reader)
            var wait = 0L
            json.beginObject()
            while (json.hasNext()) {
                if (json.nextName() == "nextRequestWaitMillis") wait = json.nextString().toLong() else json.skipValue()
            }
            return LogResponse(wait)
        }
    }
}
