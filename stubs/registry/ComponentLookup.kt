// Stand-in for the component container handed to a component factory.
package registry

interface ComponentLookup
