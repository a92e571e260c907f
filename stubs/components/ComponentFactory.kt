// Stand-in for the component factory interface.
package components

import registry.ComponentLookup

fun interface ComponentFactory {
    fun getPayload(container: ComponentLookup): Any?
}
