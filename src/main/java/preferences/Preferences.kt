/*
 * Carries out each preference read or write as a coroutine body on the SharedPreferences file
 * picked by the handler and options. That store has no double or list type, so setters keep
 * doubles and string lists as strings behind their own prefixes, and getters accept a stored value
 * only in the form their setter writes, via withPrefix or decode. Booleans and ints use typed
 * entries. Every write goes through commit, so set and clear tasks return whether the write
 * reached storage.
 */
package preferences

import android.content.SharedPreferences
import app.channel.ChannelHandler
import encoding.ListEncoder
import io.flutter.plugins.sharedpreferences.SharedPreferencesPigeonOptions
import keys.KeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlin.coroutines.Continuation

// Doubles and the two kinds of string list are kept as strings with these prefixes, so that each comes back
// as itself and no other getter takes it for a plain string.
const val DOUBLE_PREFIX = "\u2060double\u2060"
const val ENCODED_LIST_PREFIX = "\u2060list\u2060"
const val PLATFORM_LIST_PREFIX = "\u2060platform-list\u2060"

// One preference call of the role-10 ChannelHandler, run on its preferences file; continuation is that of the
// suspend call that made it.
open class PreferenceTask(
    @JvmField val handler: ChannelHandler,
    @JvmField val options: SharedPreferencesPigeonOptions,
    continuation: Continuation<*>?,
    private val work: (SharedPreferences) -> Any?,
) : suspend (CoroutineScope) -> Any? {
    /**
     * The preferences are fetched anew on each run.
     */
    override suspend fun invoke(scope: CoroutineScope): Any? {
        return work(ChannelHandler.getSharedPreferences(handler, options))
    }
}

private fun withPrefix(preferences: SharedPreferences, key: String, prefix: String): String? {
    // A missing key, a non-string value or a string without the prefix all give null.
    val value = preferences.all[key] as? String ?: return null
    return if (value.startsWith(prefix)) value.substring(prefix.length) else null
}

private fun allowed(preferences: SharedPreferences, allowList: List<String>?): Map<String, *> {
    // A null allow list lets every key through; with ["a"] and stored keys a and b, only a
    // remains.
    return preferences.all.filterKeys { allowList == null || it in allowList }
}

// A stored value as its getter gives it back; a plain string is given back as the same object.
private fun decode(value: Any?, listEncoder: ListEncoder?): Any? {
    // Booleans and longs are stored typed and pass through unchanged.
    if (value !is String) {
        return value
    }
    return when {
        // The double prefix followed by 1.5 gives the Double 1.5.
        value.startsWith(DOUBLE_PREFIX) -> value.substring(DOUBLE_PREFIX.length).toDouble()
        // An encoded list stays a string: the text after the prefix is returned unparsed.
        value.startsWith(ENCODED_LIST_PREFIX) -> value.substring(ENCODED_LIST_PREFIX.length)
        // Without an encoder, a platform list gives null.
        value.startsWith(PLATFORM_LIST_PREFIX) -> listEncoder?.decode(value.substring(PLATFORM_LIST_PREFIX.length))
        else -> value
    }
}

class SetBoolTask(
    handler: ChannelHandler,
    options: SharedPreferencesPigeonOptions,
    key: String,
    value: Boolean,
    continuation: Continuation<*>?,
) : PreferenceTask(handler, options, continuation, { it.edit().putBoolean(key, value).commit() })

/**
 * Ints are stored as Long, the type GetIntTask reads back; an entry stored as Int would fail its
 * as? Long and read as null.
 */
class SetIntTask(
    handler: ChannelHandler,
    options: SharedPreferencesPigeonOptions,
    key: String,
    value: Long,
    continuation: Continuation<*>?,
) : PreferenceTask(handler, options, continuation, { it.edit().putLong(key, value).commit() })

class SetDoubleTask(
    handler: ChannelHandler,
    options: SharedPreferencesPigeonOptions,
    key: String,
    value: Double,
    continuation: Continuation<*>?,
) : PreferenceTask(handler, options, continuation, { it.edit().putString(key, DOUBLE_PREFIX + value).commit() })

class SetStringTask(
    handler: ChannelHandler,
    options: SharedPreferencesPigeonOptions,
    key: String,
    value: String,
    continuation: Continuation<*>?,
) : PreferenceTask(handler, options, continuation, { it.edit().putString(key, value).commit() })

class SetEncodedStringListTask(
    handler: ChannelHandler,
    options: SharedPreferencesPigeonOptions,
    key: String,
    value: String,
    continuation: Continuation<*>?,
) : PreferenceTask(handler, options, continuation, { it.edit().putString(key, ENCODED_LIST_PREFIX + value).commit() })

class SetDeprecatedStringListTask(
    handler: ChannelHandler,
    value: List<String>,
    options: SharedPreferencesPigeonOptions,
    key: String,
    continuation: Continuation<*>?,
) : PreferenceTask(handler, options, continuation, {
    // The list is Java-serialized and Base64-encoded by the handler's second, which must be a
    // ListEncoder.
    it.edit().putString(key, PLATFORM_LIST_PREFIX + (handler.second as ListEncoder).encode(value)).commit()
})

/**
 * A missing key or one holding another type reads as null, not as an error.
 */
class GetBoolTask(
    handler: ChannelHandler,
    options: SharedPreferencesPigeonOptions,
    key: String,
    continuation: Continuation<*>?,
) : PreferenceTask(handler, options, continuation, { it.all[key] as? Boolean })

class GetIntTask(
    handler: ChannelHandler,
    options: SharedPreferencesPigeonOptions,
    key: String,
    continuation: Continuation<*>?,
) : PreferenceTask(handler, options, continuation, { it.all[key] as? Long })

class GetDoubleTask(
    handler: ChannelHandler,
    options: SharedPreferencesPigeonOptions,
    key: String,
    continuation: Continuation<*>?,
) : PreferenceTask(handler, options, continuation, { withPrefix(it, key, DOUBLE_PREFIX)?.toDouble() })

/**
 * decode returns the same object only for a string with no prefix; a prefixed one gives a Double,
 * a new substring or null, so a stored double or list never reads as a plain string.
 */
class GetStringTask(
    handler: ChannelHandler,
    options: SharedPreferencesPigeonOptions,
    key: String,
    continuation: Continuation<*>?,
) : PreferenceTask(handler, options, continuation, { (it.all[key] as? String)?.takeIf { value -> decode(value, null) === value } })

/**
 * Returns the still-encoded text after the prefix, not a list.
 */
class GetStringListTask(
    handler: ChannelHandler,
    options: SharedPreferencesPigeonOptions,
    key: String,
    continuation: Continuation<*>?,
) : PreferenceTask(handler, options, continuation, { withPrefix(it, key, ENCODED_LIST_PREFIX) })

/**
 * Only values behind the platform list prefix match; the same ListEncoder that wrote them turns
 * them back into a list.
 */
class GetPlatformEncodedStringListTask(
    handler: ChannelHandler,
    options: SharedPreferencesPigeonOptions,
    key: String,
    continuation: Continuation<*>?,
) : PreferenceTask(handler, options, continuation, { withPrefix(it, key, PLATFORM_LIST_PREFIX)?.let { value -> (handler.second as ListEncoder).decode(value) } })

/**
 * Each allowed value is decoded as its own getter would give it, into a new HashMap.
 */
class GetAllTask(
    handler: ChannelHandler,
    options: SharedPreferencesPigeonOptions,
    allowList: List<String>?,
    continuation: Continuation<*>?,
) : PreferenceTask(handler, options, continuation, { HashMap(allowed(it, allowList).mapValues { entry -> decode(entry.value, handler.second as ListEncoder) }) })

/**
 * The keys are copied into a new list, so later writes do not change it.
 */
class GetKeysTask(
    handler: ChannelHandler,
    options: SharedPreferencesPigeonOptions,
    allowList: List<String>?,
    continuation: Continuation<*>?,
) : PreferenceTask(handler, options, continuation, { ArrayList(allowed(it, allowList).keys) })

class ClearTask(
    handler: ChannelHandler,
    options: SharedPreferencesPigeonOptions,
    allowList: List<String>?,
    continuation: Continuation<*>?,
) : PreferenceTask(handler, options, continuation, {
    // All removals go through one editor and one commit, so they are written together; a null
    // allow list removes every key.
    val editor = it.edit()
    for (key in allowed(it, allowList).keys) {
        editor.remove(key)
    }
    editor.commit()
})

interface ValueMapper {
    fun map(value: Any?): Any?
}

// Emits the mapped value of one key for each map snapshot of the upstream flow.
class MappingCollector(
    @JvmField val downstream: FlowCollector<Any?>,
    @JvmField val key: KeySpec,
    @JvmField val mapper: ValueMapper,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // A snapshot without the key passes null to the mapper; a value that is not a Map throws
        // ClassCastException.
        downstream.emit(mapper.map((value as Map<*, *>)[key.name]))
    }
}
