// Stand-in for the view matcher interface.
package matching

import android.view.View

fun interface ViewMatcher {
    fun matchesAnyClass(view: View): Boolean
}
