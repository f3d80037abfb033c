/*
 * Moves key events to Dart: EmbedderKeyResponder sends each one on the key data channel, and each
 * responder's answer goes to a ResponseCallback tied to the event's EventCallbackBuilder. That
 * builder counts the answers down, and once all have come and none handled the event, the manager
 * gets it as text input.
 */
package keyboard

import android.view.KeyEvent
import app.channel.ChannelHandler
import messaging.Messenger
import messaging.Reply
import messaging.StandardCodec

interface KeyboardViewDelegate {
    fun getBinaryMessenger(): Messenger
}

interface KeyResponder {
    fun handleEvent(event: KeyEvent, callback: ResponseCallback)
}

// Sends each key's data on "flutter/keydata": a press of a key already down is a repeat.
class EmbedderKeyResponder(messenger: Messenger) : KeyResponder {
    private val channel = ChannelHandler(messenger, "flutter/keydata", StandardCodec.INSTANCE, 4)
    /**
     * Key codes now held down, so one responder instance must see every event for the types to
     * come out right.
     */
    private val pressedKeys = HashSet<Int>()

    override fun handleEvent(event: KeyEvent, callback: ResponseCallback) {
        val type = when {
            event.action == KeyEvent.ACTION_UP -> {
                pressedKeys.remove(event.keyCode)
                "up"
            }
            // add returns false when the code is already held, so a second down becomes a repeat.
            pressedKeys.add(event.keyCode) -> "down"
            else -> "repeat"
        }
        val data = hashMapOf<String, Any?>(
            "type" to type,
            "physical" to event.scanCode,
            "logical" to event.keyCode,
            "character" to event.unicodeChar,
            "synthesized" to false,
        )
        channel.send(data, callback)
    }
}

// One event on its way through the keyboard manager's responders: how many have still to answer, and whether
// any handled it.
class EventCallbackBuilder(
    @JvmField val manager: ChannelHandler,
    @JvmField val event: KeyEvent,
) {
    @JvmField
    var remaining = (manager.first as Array<*>).size

    @JvmField
    var handled = false
}

// One responder's answer; a reply of true means that Dart handled the event.
class ResponseCallback(@JvmField val builder: EventCallbackBuilder) : Reply {
    override fun reply(reply: Any?) {
        // Once any responder answers true, the event stays handled.
        builder.handled = builder.handled || reply == true
        builder.remaining--
        if (builder.remaining == 0 && !builder.handled) {
            builder.manager.handleTextInputKey(builder.event)
        }
    }
}
