/*
 * Takes the byte answer to one message; null is a valid answer.
 */
package replies

import java.nio.ByteBuffer

interface ReplySink {
    fun reply(reply: ByteBuffer?)
}
