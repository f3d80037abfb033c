/*
 * Routes a channel's raw bytes to a value-level handler: the channel's codec decodes them, and a
 * ReplyAdapter turns the handler's answer back into bytes for the engine's ReplySink.
 */
package calls

import app.channel.ChannelHandler
import messaging.BinaryHandler
import messaging.CallHandler
import messaging.MessageCodec
import messaging.MessageReceiver
import messaging.ReplyAdapter
import replies.ReplySink
import java.nio.ByteBuffer

// A decoded method call, or, made with a channel, kind 16 and a MessageReceiver (or kind 17 and a CallHandler),
// the BinaryHandler that serves that channel.
class Invocation(
    @JvmField val method: Any?,
    @JvmField val arguments: Any?,
) : BinaryHandler {
    /**
     * Stays 0 for a plain decoded call; only the three-argument constructor sets it.
     */
    private var kind = 0

    constructor(channel: ChannelHandler, kind: Int, target: Any) : this(channel, target) {
        this.kind = kind
    }

    override fun handleEventChannelCall(buffer: ByteBuffer?, reply: ReplySink) {
        val channel = method as ChannelHandler
        val codec = channel.third as MessageCodec
        // Kind 16 passes a decoded plain message; any other kind decodes [method, arguments] and
        // answers through the CallResult side.
        if (kind == 16) {
            (arguments as MessageReceiver).onMessage(codec.decodeMessage(buffer), ReplyAdapter(channel, 1, reply))
        } else {
            (arguments as CallHandler).handleMethodCall(codec.decodeMethodCall(buffer), ReplyAdapter(channel, 2, reply))
        }
    }
}
