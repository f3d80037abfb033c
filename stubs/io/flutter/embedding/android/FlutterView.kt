// Stand-in for the Flutter engine's Android view: the engine is not rebuilt here. It holds the text input
// plugin (l), whose input connection is the real editing.TextInputConnection.
package io.flutter.embedding.android

import android.content.Context
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.FrameLayout
import app.channel.ChannelHandler
import editing.TextInputConnection
import keyboard.KeyboardViewDelegate
import messaging.Messenger
import messaging.StandardCodec

class FlutterView(context: Context, private val messenger: Messenger) : FrameLayout(context), KeyboardViewDelegate {
    @JvmField
    val l = TextInputPlugin()

    class TextInputPlugin {
        @JvmField
        val b = InputState()

        @JvmField
        var j: InputConnection? = null
    }

    class InputState {
        @JvmField
        var isAcceptingText = false
    }

    override fun getBinaryMessenger(): Messenger {
        return messenger
    }

    /**
     * Always builds a new connection and marks input as accepted, unlike Flutter's FlutterView,
     * which asks its text input plugin and can return null.
     */
    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection {
        val connection = TextInputConnection(
            this,
            outAttrs,
            ChannelHandler(messenger, "flutter/textinput", StandardCodec.INSTANCE, 4),
        )
        l.j = connection
        l.b.isAcceptingText = true
        return connection
    }
}
