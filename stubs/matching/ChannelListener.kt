// Stand-in for the view matcher interface.
package matching

import android.view.View

fun interface ChannelListener {
    fun matchesAnyClass(view: View): Boolean
}
