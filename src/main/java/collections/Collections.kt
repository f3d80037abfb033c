package collections

import java.util.Arrays

object Iterables {
    // The size of a collection, else 10 as a first guess.
    fun sizeOrDefault(iterable: Iterable<*>): Int {
        return if (iterable is Collection<*>) iterable.size else 10
    }
}

object ListFactory {
    fun <T> listOf(array: Array<T>): List<T> {
        return Arrays.asList(*array)
    }
}
