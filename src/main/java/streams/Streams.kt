package streams

import okio.BufferedSink
import okio.BufferedSource
import okio.Source
import okio.buffer

typealias SinkStream = BufferedSink

typealias SourceStream = BufferedSource

typealias BufferedSinkImpl = BufferedSink

typealias BufferedSourceImpl = BufferedSource

fun BufferedSourceImpl(source: Source): BufferedSourceImpl {
    return source.buffer()
}

interface StreamPair {
    fun getSink(): SinkStream

    fun getSource(): SourceStream
}

class StreamCallback(
    @JvmField val owner: Any?,
    @JvmField val kind: Int,
)
