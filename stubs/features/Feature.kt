// Stand-in for a Play services API feature.
package features

data class Feature(val name: String, val version: Long)
