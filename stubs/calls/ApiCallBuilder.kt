// Stand-in for the Google Play services API call builder.
package calls

import features.Feature

fun interface RemoteCall {
    fun invoke(): Any?
}

class ApiCall(val features: Array<Feature>, val executor: RemoteCall)

class ApiCallBuilder {
    var features: Array<Feature> = emptyArray()
    var executor: RemoteCall? = null
    var autoResolveMissingFeatures = true
    var methodKey = 0

    fun build() = ApiCall(features, requireNotNull(executor) { "execute parameter required" })
}
