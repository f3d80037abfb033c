/*
 * Drives the channel roles of ChannelHandler against a recording FlutterJNI. Outgoing messages are
 * read from jni.platformMessages and answered through handlePlatformMessageResponse. Incoming ones
 * go through fromDart, which feeds handleMessageFromDart and decodes the answer the engine
 * received. JUnit makes a new instance per test, so each test gets its own messenger on a fresh
 * jni whose lists start empty.
 */
package app.channel

import dart.DartMessenger
import io.flutter.embedding.engine.FlutterJNI
import messaging.EventSinkImpl
import messaging.MessageReceiver
import messaging.Reply
import messaging.StandardCodec
import messaging.StreamChannel
import messaging.StreamHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import semantics.SemanticsAction

@RunWith(RobolectricTestRunner::class)
class MessagingTest {
    private val jni = FlutterJNI()
    private val messenger = DartMessenger(jni)

    private fun fromDart(channel: String, message: Any?): Any? = fromDart(messenger, channel, message)

    @Test
    fun messageChannelSendsAndReceives() {
        val channel = ChannelHandler(messenger, "chat", StandardCodec.INSTANCE, 4)
        var answer: Any? = null
        channel.send(
            "ping",
            object : Reply {
                override fun reply(reply: Any?) {
                    answer = reply
                }
            },
        )
        // The engine received [channel, encoded message, reply id]; answering that id is what runs
        // the Reply.
        val sent = jni.platformMessages.last()
        assertEquals("chat", sent[0])
        assertEquals("ping", decode(sent[1]))
        messenger.handlePlatformMessageResponse(sent[2] as Int, encode("pong"))
        assertEquals("pong", answer)

        channel.setStreamHandler(
            object : MessageReceiver {
                override fun onMessage(message: Any?, reply: Reply) {
                    reply.reply("got $message")
                }
            },
        )
        assertEquals("got hi", fromDart("chat", "hi"))
        // With no receiver set, Dart's message is still answered, with null.
        channel.setStreamHandler(null)
        assertNull(fromDart("chat", "hi"))
    }

    /**
     * Throws failure before keeping the sink in onListen, but only after counting in onCancel, so
     * a failing cancel still counts.
     */
    private class Events : StreamHandler {
        var sink: EventSinkImpl? = null
        var cancels = 0
        var failure: RuntimeException? = null

        override fun onListen(events: EventSinkImpl) {
            failure?.let { throw it }
            sink = events
        }

        override fun onCancel() {
            cancels++
            failure?.let { throw it }
        }
    }

    @Test
    fun eventChannelListensAndCancels() {
        val events = Events()
        messenger.setMessageHandler("events", ChannelHandler(StreamChannel(messenger, "events", StandardCodec.INSTANCE), events))
        val listen = arrayListOf("listen", null)
        val cancel = arrayListOf("cancel", null)
        assertEquals(listOf(null), fromDart("events", listen))
        events.sink!!.success("tick")
        // Events go out under the channel name with reply id 0, and the value is wrapped in a
        // one-item success list.
        assertEquals(listOf("events", 0), jni.platformMessages.last().let { listOf(it[0], it[2]) })
        assertEquals(listOf("tick"), decode(jni.platformMessages.last()[1]))

        // A second listen while a stream is active cancels the old stream first, so cancels
        // reaches 1.
        assertEquals(listOf(null), fromDart("events", listen))
        assertEquals(1, events.cancels)
        assertEquals(listOf(null), fromDart("events", cancel))
        assertEquals(2, events.cancels)
        // With no stream left, cancel answers an error envelope; an unknown method such as pause
        // is answered with null.
        assertEquals(listOf("error", "No active stream to cancel", null), fromDart("events", cancel))
        assertNull(fromDart("events", arrayListOf("pause", null)))
    }

    @Test
    fun eventChannelReportsAFailingHandler() {
        val events = Events()
        messenger.setMessageHandler("events", ChannelHandler(StreamChannel(messenger, "events", StandardCodec.INSTANCE), events))
        events.failure = IllegalStateException("no stream")
        // A listen that throws sends the exception's message as an error and leaves no stream, so
        // the next cancel finds none.
        assertEquals(listOf("error", "no stream", null), fromDart("events", arrayListOf("listen", null)))
        assertEquals(listOf("error", "No active stream to cancel", null), fromDart("events", arrayListOf("cancel", null)))

        events.failure = null
        fromDart("events", arrayListOf("listen", null))
        events.failure = IllegalStateException("cannot close")
        // A cancel that throws still reports its message as the error.
        assertEquals(listOf("error", "cannot close", null), fromDart("events", arrayListOf("cancel", null)))
    }

    @Test
    fun accessibilityReachesTheEngine() {
        val accessibility = ChannelHandler(messenger, jni)
        // An announce message is answered with null; semantics actions go straight to the jni,
        // with null args when none are given.
        assertNull(fromDart("flutter/accessibility", hashMapOf("type" to "announce")))
        accessibility.dispatchSemanticsAction(5, SemanticsAction.TAP)
        accessibility.dispatchSemanticsActionWithArgs(6, SemanticsAction.SET_TEXT, "abc")
        assertEquals(listOf(listOf(5, SemanticsAction.TAP, null), listOf(6, SemanticsAction.SET_TEXT, "abc")), jni.semanticsActions)
    }
}
