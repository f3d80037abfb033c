package rawio

typealias RawSink = okio.Sink

typealias RawSource = okio.Source
