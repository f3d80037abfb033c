/*
 * Wraps platform insets types, and turns an Android KeyEvent into a map for the key event channel.
 */
package compat

import android.view.KeyEvent
import android.view.WindowInsets
import android.view.WindowInsetsAnimation
import channels.KeyEventChannel
import keyboard.KeyResponder
import keyboard.ResponseCallback

class InsetsAnimation(@JvmField val impl: WindowInsetsAnimation)

class InsetsState(@JvmField val impl: WindowInsets)

// Sends each key event as a map on "flutter/keyevent"; the reply says whether Dart handled it.
class ChannelKeyResponder(@JvmField val channel: KeyEventChannel) : KeyResponder {
    override fun handleEvent(event: KeyEvent, callback: ResponseCallback) {
        // Any action other than ACTION_UP, ACTION_MULTIPLE included, is reported as keydown.
        val message = hashMapOf<String, Any?>(
            "type" to if (event.action == KeyEvent.ACTION_UP) "keyup" else "keydown",
            "keymap" to "android",
            "keyCode" to event.keyCode,
            "scanCode" to event.scanCode,
            "metaState" to event.metaState,
            "codePoint" to event.unicodeChar,
        )
        // The callback is a ResponseCallback, which counts a true answer as handled.
        channel.channel.send(message, callback)
    }
}
