// Stand-in for the log transport's response: status code, redirect URL, next-request wait.
package com.google.crypto.tink.shaded.protobuf

import java.net.URL

data class d_2(val code: Int, val redirectUrl: URL?, val nextRequestMillis: Long)
