/*
 * Keeps released items up to maxSize; with maxSize 2 and two items held, release drops the next
 * one and returns false.
 */
package pool

class ObjectPool(private val maxSize: Int) {
    @JvmField
    val items = ArrayList<Any>()

    // False when the pool is full and the item is dropped.
    fun release(item: Any): Boolean {
        return items.size < maxSize && items.add(item)
    }
}
