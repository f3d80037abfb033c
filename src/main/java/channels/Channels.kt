/*
 * Declares the result callback of a method call, and the key event channel coded by StandardCodec.
 */
package channels

import app.channel.ChannelHandler
import messaging.Messenger
import messaging.StandardCodec

interface CallResult {
    fun success(result: Any?)

    fun notImplemented()
}

class KeyEventChannel(messenger: Messenger) {
    @JvmField
    val channel = ChannelHandler(messenger, "flutter/keyevent", StandardCodec.INSTANCE, 4)
}
