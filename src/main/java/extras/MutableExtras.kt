/*
 * Copies another extras map's entries; changing the copy leaves the original alone.
 */
package extras

import base.ExtrasBase

class MutableExtras(initial: ExtrasBase) : ExtrasBase() {
    init {
        map.putAll(initial.map)
    }
}
