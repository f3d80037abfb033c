/*
 * Answers every message on its channel with null; the messenger-only constructor stores the
 * messenger as delegate with kind 0.
 */
package bridge

import messaging.MessageReceiver
import messaging.Messenger
import messaging.Reply

class ChannelBridge(
    @JvmField var delegate: Any?,
    @JvmField val kind: Int,
) : MessageReceiver {
    constructor(messenger: Messenger) : this(messenger, 0)

    // The "flutter/accessibility" messages need no answer but null.
    override fun onMessage(message: Any?, reply: Reply) {
        reply.reply(null)
    }
}
