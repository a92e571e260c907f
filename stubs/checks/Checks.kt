// Stand-in for the Play services precondition helper.
package checks

object Checks {
    fun requireNotEmpty(value: String?, message: String) = require(!value.isNullOrEmpty()) { message }
}
