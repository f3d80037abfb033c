/*
 * Builds the IllegalStateException for an unexpected list element, naming it and its index.
 */
package errors

object Failures {
    // The exception to throw for the element at index.
    fun forElement(list: List<*>, index: Int): RuntimeException {
        return IllegalStateException("Unhandled element " + list[index] + " at index " + index)
    }
}
