/*
 * Gives an insertion-ordered extras map, and okio's raw sink and source over one socket's streams.
 */
package base

import okio.Sink
import okio.Source
import okio.sink
import okio.source
import java.net.Socket

open class ExtrasBase {
    @JvmField
    val map = LinkedHashMap<Any?, Any?>()
}

class StreamConnection(socket: Socket) {
    @JvmField
    val rawSink: Sink = socket.sink()

    @JvmField
    val rawSource: Source = socket.source()
}
