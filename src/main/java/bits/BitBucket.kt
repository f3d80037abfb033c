/*
 * Stores 64 bits in one Long, printed as binary without leading zeros.
 */
package bits

class BitBucket {
    @JvmField
    var data = 0L

    override fun toString(): String {
        return java.lang.Long.toBinaryString(data)
    }
}
