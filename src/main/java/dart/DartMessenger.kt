/*
 * Carries binary messages between Kotlin and Dart over FlutterJNI. Outgoing messages with a
 * callback get a fresh reply id, kept in pendingReplies until Dart's answer arrives; incoming
 * messages go to the handler registered for their channel. Both maps are concurrent, so
 * registration and reply matching may happen on different threads.
 */
package dart

import io.flutter.embedding.engine.FlutterJNI
import messaging.BinaryHandler
import messaging.Messenger
import replies.ReplySink
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class DartMessenger(@JvmField val flutterJni: FlutterJNI) : Messenger {
    private val handlers = ConcurrentHashMap<String, BinaryHandler>()
    private val pendingReplies = ConcurrentHashMap<Int, ReplySink>()
    /**
     * Starts at 1 so that no callback ever gets the reserved id 0; ids go 1, 2, 3 in send order.
     */
    private val nextReplyId = AtomicInteger(1)

    override fun send(channel: String, message: ByteBuffer?, callback: ReplySink?) {
        // Reply id 0 means that no reply is expected.
        var replyId = 0
        if (callback != null) {
            replyId = nextReplyId.getAndIncrement()
            pendingReplies[replyId] = callback
        }
        flutterJni.dispatchPlatformMessage(channel, message, replyId)
    }

    override fun setMessageHandler(channel: String, handler: BinaryHandler?) {
        // A null handler unregisters the channel, so later messages on it get an immediate null
        // reply.
        if (handler == null) {
            handlers.remove(channel)
        } else {
            handlers[channel] = handler
        }
    }

    // A message from Dart: the channel's handler answers, and no handler answers null.
    fun handleMessageFromDart(channel: String, message: ByteBuffer?, replyId: Int) {
        val handler = handlers[channel]
        if (handler == null) {
            flutterJni.invokePlatformMessageResponseCallback(replyId, null)
            return
        }
        handler.handleEventChannelCall(
            message,
            object : ReplySink {
                override fun reply(reply: ByteBuffer?) {
                    flutterJni.invokePlatformMessageResponseCallback(replyId, reply)
                }
            },
        )
    }

    // Dart's reply to a message sent with a callback.
    fun handlePlatformMessageResponse(replyId: Int, reply: ByteBuffer?) {
        // remove lets each id answer once; an unknown or repeated id does nothing.
        pendingReplies.remove(replyId)?.reply(reply)
    }
}
