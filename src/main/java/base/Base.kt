package base

import okio.sink
import okio.source
import rawio.RawSink
import rawio.RawSource
import java.net.Socket

open class ExtrasBase {
    @JvmField
    val map = LinkedHashMap<Any?, Any?>()
}

class StreamConnection(socket: Socket) {
    @JvmField
    val rawSink: RawSink = socket.sink()

    @JvmField
    val rawSource: RawSource = socket.source()
}
