/*
 * Declares a suspend loader with a tag, and a coroutine body that reads a whole asset into a byte
 * array.
 */
package loading

import android.content.res.AssetFileDescriptor
import app.channel.ChannelHandler
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

interface AsyncLoader {
    suspend fun load(): Any?

    fun getTag(): String?
}

// Reads the bytes of the role's AssetFileDescriptor (its third).
class LoadTask(
    private val handler: ChannelHandler,
    continuation: Continuation<*>?,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        // use closes the stream even when reading fails.
        return (handler.third as AssetFileDescriptor).createInputStream().use { it.readBytes() }
    }
}
