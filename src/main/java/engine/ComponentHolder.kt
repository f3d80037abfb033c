/*
 * Holds only an int kind fixed when the holder is made.
 */
package engine

class ComponentHolder(@JvmField val kind: Int)
