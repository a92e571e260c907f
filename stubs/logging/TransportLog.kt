// Stand-in for the log transport's logger.
package logging

import android.util.Log

object TransportLog {
    fun tag(name: String) = "TRuntime.$name"

    fun error(name: String, message: String, e: Throwable) {
        Log.e(tag(name), message, e)
    }

    /**
     * Logs unconditionally, whereas the library's logger first checks Log.isLoggable for the tag.
     */
    fun debug(name: String, format: String, arg: Any?) {
        Log.d(tag(name), String.format(format, arg))
    }
}
