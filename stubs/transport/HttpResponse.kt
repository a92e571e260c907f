// Stand-in for the log transport's response: status code, redirect URL, next-request wait.
package transport

import java.net.URL

data class HttpResponse(val code: Int, val redirectUrl: URL?, val nextRequestMillis: Long)
