// Stand-in for the Flutter engine's native bridge: the engine is not rebuilt here. It keeps what reaches it in
// public lists, so a run can read what the engine was given, and answers nothing by itself.
package io.flutter.embedding.engine

import semantics.SemanticsAction
import java.io.Serializable
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList

class FlutterJNI {
    // Each entry is [id, action, args].
    @JvmField
    val semanticsActions = CopyOnWriteArrayList<List<Any?>>()

    // Each entry is [channel, message, replyId].
    @JvmField
    val platformMessages = CopyOnWriteArrayList<List<Any?>>()

    // Each entry is [replyId, message].
    @JvmField
    val responses = CopyOnWriteArrayList<List<Any?>>()

    fun dispatchSemanticsAction(id: Int, action: SemanticsAction?) {
        dispatchSemanticsAction(id, action, null)
    }

    fun dispatchSemanticsAction(id: Int, action: SemanticsAction?, args: Serializable?) {
        semanticsActions.add(listOf(id, action, args))
    }

    /**
     * Only records the message, whereas Flutter's FlutterJNI passes it on to the attached native
     * engine.
     */
    fun dispatchPlatformMessage(channel: String, message: ByteBuffer?, replyId: Int) {
        platformMessages.add(listOf(channel, message, replyId))
    }

    fun invokePlatformMessageResponseCallback(replyId: Int, message: ByteBuffer?) {
        responses.add(listOf(replyId, message))
    }
}
