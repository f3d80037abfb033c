/*
 * Defines the two levels of a channel: byte buffers between the messenger and a BinaryHandler, and
 * values for a MessageReceiver or CallHandler. StandardCodec converts between them, and a
 * ReplyAdapter on each answer path encodes or decodes with the codec of the channel it was made
 * with. EventSinkImpl pushes stream events the same way without waiting for an answer.
 */
package messaging

import app.channel.ChannelHandler
import calls.Invocation
import channels.CallResult
import replies.ReplySink
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.nio.ByteBuffer

interface Messenger {
    fun send(channel: String, message: ByteBuffer?, callback: ReplySink?)

    fun setMessageHandler(channel: String, handler: BinaryHandler?)
}

interface Reply {
    fun reply(reply: Any?)
}

interface BinaryHandler {
    fun handleEventChannelCall(buffer: ByteBuffer?, reply: ReplySink)
}

interface MessageReceiver {
    fun onMessage(message: Any?, reply: Reply)
}

interface CallHandler {
    fun handleMethodCall(call: Invocation, result: CallResult)
}

interface MessageCodec {
    fun encodeMessage(message: Any?): ByteBuffer?

    fun decodeMessage(message: ByteBuffer?): Any?

    fun decodeMethodCall(message: ByteBuffer?): Invocation

    fun encodeSuccessEnvelope(result: Any?): ByteBuffer?

    fun encodeErrorEnvelope(code: String, message: String?, details: Any?): ByteBuffer?
}

// Values travel in Java serialization; a method call is the list [method, arguments], a success envelope is
// [result] and an error envelope is [code, message, details].
class StandardCodec : MessageCodec {
    override fun encodeMessage(message: Any?): ByteBuffer? {
        // Null stays null, so a null message has no bytes and decodes back to null.
        if (message == null) {
            return null
        }
        val bytes = ByteArrayOutputStream()
        ObjectOutputStream(bytes).use { it.writeObject(message) }
        return ByteBuffer.wrap(bytes.toByteArray())
    }

    override fun decodeMessage(message: ByteBuffer?): Any? {
        if (message == null) {
            return null
        }
        // Reads all remaining bytes and moves the position to the limit, so a buffer decodes only
        // once.
        val bytes = ByteArray(message.remaining())
        message.get(bytes)
        return ObjectInputStream(ByteArrayInputStream(bytes)).use { it.readObject() }
    }

    override fun decodeMethodCall(message: ByteBuffer?): Invocation {
        // The list needs at least two elements; a shorter list or a non-list throws.
        val call = decodeMessage(message) as List<*>
        return Invocation(call[0], call[1])
    }

    override fun encodeSuccessEnvelope(result: Any?): ByteBuffer? {
        // Even a null result becomes a one-element list and so a non-null buffer, unlike the null
        // answer of notImplemented.
        return encodeMessage(arrayListOf(result))
    }

    override fun encodeErrorEnvelope(code: String, message: String?, details: Any?): ByteBuffer? {
        return encodeMessage(arrayListOf(code, message, details))
    }

    companion object {
        @JvmField
        val INSTANCE = StandardCodec()
    }
}

// Joins the byte level to the value level of a channel (a role-4 ChannelHandler, whose third is the codec).
// Kind 0 decodes the engine's reply for a Reply; the others encode a handler's answer for the engine.
class ReplyAdapter(
    @JvmField val channel: ChannelHandler,
    @JvmField val kind: Int,
    @JvmField val target: Any,
) : ReplySink, Reply, CallResult {
    /**
     * Read from the channel on every use, not kept.
     */
    private val codec: MessageCodec
        get() = channel.third as MessageCodec

    /**
     * This direction wraps a Reply; the other three wrap the engine's ReplySink, so each adapter
     * serves one side only.
     */
    override fun reply(reply: ByteBuffer?) {
        (target as Reply).reply(codec.decodeMessage(reply))
    }

    override fun reply(reply: Any?) {
        (target as ReplySink).reply(codec.encodeMessage(reply))
    }

    override fun success(result: Any?) {
        (target as ReplySink).reply(codec.encodeSuccessEnvelope(result))
    }

    override fun notImplemented() {
        (target as ReplySink).reply(null)
    }
}

class StreamChannel(
    @JvmField val messenger: Messenger,
    @JvmField val name: String,
    @JvmField val codec: MessageCodec,
)

interface StreamHandler {
    fun onListen(events: EventSinkImpl)

    fun onCancel()
}

// The sink of one event stream; handler is the role-5 ChannelHandler whose third is the StreamChannel.
class EventSinkImpl(@JvmField val handler: ChannelHandler) {
    fun success(event: Any?) {
        val channel = handler.third as StreamChannel
        // No callback is given, so no answer to the event is waited for.
        channel.messenger.send(channel.name, channel.codec.encodeSuccessEnvelope(event), null)
    }
}
