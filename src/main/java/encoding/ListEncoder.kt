/*
 * Turns a string list into one Base64 string of its Java-serialized ArrayList, and back.
 */
package encoding

import android.util.Base64
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

class ListEncoder {
    fun encode(list: List<String>): String {
        val bytes = ByteArrayOutputStream()
        ObjectOutputStream(bytes).use { it.writeObject(ArrayList(list)) }
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)
    }

    @Suppress("UNCHECKED_CAST")
    fun decode(string: String): List<String> {
        // Flag 0 is Base64.DEFAULT, which reads encode's unwrapped output; input that is not such
        // a string throws.
        return ObjectInputStream(ByteArrayInputStream(Base64.decode(string, 0))).use { it.readObject() as List<String> }
    }
}
