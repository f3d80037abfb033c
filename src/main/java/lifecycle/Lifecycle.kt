/*
 * Stores models by string key; clearing a model only sets its flag. A factory's extras variant,
 * unless overridden, ignores the extras and calls create.
 */
package lifecycle

import base.ExtrasBase

class ModelStore {
    @JvmField
    val map = LinkedHashMap<String, StoredModel?>()
}

open class StoredModel {
    @JvmField
    var cleared = false

    fun clear() {
        cleared = true
    }
}

interface ModelFactory {
    fun create(modelClass: Class<*>): StoredModel

    fun createWithExtras(modelClass: Class<*>, extras: ExtrasBase): StoredModel {
        return create(modelClass)
    }
}

interface KeyedModelFactory : ModelFactory
