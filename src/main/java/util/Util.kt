package util

import okio.Sink
import okio.buffer
import streams.BufferedSinkImpl
import types.ClassRef

object Buffering {
    fun bufferSink(sink: Sink): BufferedSinkImpl {
        return sink.buffer()
    }
}

object ClassMapping {
    fun javaClassOf(ref: ClassRef): Class<*> {
        return ref.jClass
    }
}
