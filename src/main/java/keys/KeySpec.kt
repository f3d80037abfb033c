/*
 * Names the map key whose value MappingCollector reads.
 */
package keys

class KeySpec(@JvmField val name: String)
