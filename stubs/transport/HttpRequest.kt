// Stand-in for the log transport's request.
package transport

import model.LogBatch
import java.net.URL

class HttpRequest(val url: URL, val body: LogBatch, val apiKey: String?)
