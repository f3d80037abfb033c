/*
 * Declares a provider of buffered okio streams, and a callback holding an owner and kind.
 */
package streams

import okio.BufferedSink
import okio.BufferedSource

interface StreamPair {
    fun getSink(): BufferedSink

    fun getSource(): BufferedSource
}

class StreamCallback(
    @JvmField val owner: Any?,
    @JvmField val kind: Int,
)
