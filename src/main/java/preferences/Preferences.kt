package preferences

import android.content.SharedPreferences
import app.channel.ChannelHandler
import encoding.ListEncoder
import flow.DataCollector
import io.flutter.plugins.sharedpreferences.SharedPreferencesPigeonOptions
import keys.KeySpec
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

// Doubles and the two kinds of string list are kept as strings with these prefixes, so that each comes back
// as itself and no other getter takes it for a plain string.
const val DOUBLE_PREFIX = "\u2060double\u2060"
const val ENCODED_LIST_PREFIX = "\u2060list\u2060"
const val PLATFORM_LIST_PREFIX = "\u2060platform-list\u2060"

// One preference call of the role-10 ChannelHandler; continuation is that of the suspend call that made it.
abstract class PreferenceTask(
    @JvmField val handler: ChannelHandler,
    @JvmField val options: SharedPreferencesPigeonOptions,
    continuation: Continuation<*>?,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        return run(ChannelHandler.getSharedPreferences(handler, options))
    }

    abstract fun run(preferences: SharedPreferences): Any?

    protected fun stringWithPrefix(preferences: SharedPreferences, key: String, prefix: String): String? {
        val value = preferences.all[key] as? String ?: return null
        return if (value.startsWith(prefix)) value.substring(prefix.length) else null
    }

    protected fun allowed(preferences: SharedPreferences, allowList: List<String>?): Map<String, *> {
        return preferences.all.filterKeys { allowList == null || it in allowList }
    }

    protected fun decode(value: Any?): Any? {
        if (value !is String) {
            return value
        }
        return when {
            value.startsWith(DOUBLE_PREFIX) -> value.substring(DOUBLE_PREFIX.length).toDouble()
            value.startsWith(ENCODED_LIST_PREFIX) -> value.substring(ENCODED_LIST_PREFIX.length)
            value.startsWith(PLATFORM_LIST_PREFIX) ->
                (handler.second as ListEncoder).decode(value.substring(PLATFORM_LIST_PREFIX.length))
            else -> value
        }
    }
}

class SetBoolTask(
    handler: ChannelHandler,
    options: SharedPreferencesPigeonOptions,
    private val key: String,
    private val value: Boolean,
    continuation: Continuation<*>?,
) : PreferenceTask(handler, options, continuation) {
    override fun run(preferences: SharedPreferences): Any? {
        return preferences.edit().putBoolean(key, value).commit()
    }
}

class SetIntTask(
    handler: ChannelHandler,
    options: SharedPreferencesPigeonOptions,
    private val key: String,
    private val value: Long,
    continuation: Continuation<*>?,
) : PreferenceTask(handler, options, continuation) {
    override fun run(preferences: SharedPreferences): Any? {
        return preferences.edit().putLong(key, value).commit()
    }
}

class SetDoubleTask(
    handler: ChannelHandler,
    options: SharedPreferencesPigeonOptions,
    private val key: String,
    private val value: Double,
    continuation: Continuation<*>?,
) : PreferenceTask(handler, options, continuation) {
    override fun run(preferences: SharedPreferences): Any? {
        return preferences.edit().putString(key, DOUBLE_PREFIX + value).commit()
    }
}

class SetStringTask(
    handler: ChannelHandler,
    options: SharedPreferencesPigeonOptions,
    private val key: String,
    private val value: String,
    continuation: Continuation<*>?,
) : PreferenceTask(handler, options, continuation) {
    override fun run(preferences: SharedPreferences): Any? {
        return preferences.edit().putString(key, value).commit()
    }
}

class SetEncodedStringListTask(
    handler: ChannelHandler,
    options: SharedPreferencesPigeonOptions,
    private val key: String,
    private val value: String,
    continuation: Continuation<*>?,
) : PreferenceTask(handler, options, continuation) {
    override fun run(preferences: SharedPreferences): Any? {
        return preferences.edit().putString(key, ENCODED_LIST_PREFIX + value).commit()
    }
}

class SetDeprecatedStringListTask(
    handler: ChannelHandler,
    private val value: List<String>,
    options: SharedPreferencesPigeonOptions,
    private val key: String,
    continuation: Continuation<*>?,
) : PreferenceTask(handler, options, continuation) {
    override fun run(preferences: SharedPreferences): Any? {
        val encoded = (handler.second as ListEncoder).encode(value)
        return preferences.edit().putString(key, PLATFORM_LIST_PREFIX + encoded).commit()
    }
}

class GetBoolTask(
    handler: ChannelHandler,
    options: SharedPreferencesPigeonOptions,
    private val key: String,
    continuation: Continuation<*>?,
) : PreferenceTask(handler, options, continuation) {
    override fun run(preferences: SharedPreferences): Any? {
        return preferences.all[key] as? Boolean
    }
}

class GetIntTask(
    handler: ChannelHandler,
    options: SharedPreferencesPigeonOptions,
    private val key: String,
    continuation: Continuation<*>?,
) : PreferenceTask(handler, options, continuation) {
    override fun run(preferences: SharedPreferences): Any? {
        return preferences.all[key] as? Long
    }
}

class GetDoubleTask(
    handler: ChannelHandler,
    options: SharedPreferencesPigeonOptions,
    private val key: String,
    continuation: Continuation<*>?,
) : PreferenceTask(handler, options, continuation) {
    override fun run(preferences: SharedPreferences): Any? {
        return stringWithPrefix(preferences, key, DOUBLE_PREFIX)?.toDouble()
    }
}

class GetStringTask(
    handler: ChannelHandler,
    options: SharedPreferencesPigeonOptions,
    private val key: String,
    continuation: Continuation<*>?,
) : PreferenceTask(handler, options, continuation) {
    override fun run(preferences: SharedPreferences): Any? {
        return (preferences.all[key] as? String)?.takeIf { decode(it) === it }
    }
}

class GetStringListTask(
    handler: ChannelHandler,
    options: SharedPreferencesPigeonOptions,
    private val key: String,
    continuation: Continuation<*>?,
) : PreferenceTask(handler, options, continuation) {
    override fun run(preferences: SharedPreferences): Any? {
        return stringWithPrefix(preferences, key, ENCODED_LIST_PREFIX)
    }
}

class GetPlatformEncodedStringListTask(
    handler: ChannelHandler,
    options: SharedPreferencesPigeonOptions,
    private val key: String,
    continuation: Continuation<*>?,
) : PreferenceTask(handler, options, continuation) {
    override fun run(preferences: SharedPreferences): Any? {
        return stringWithPrefix(preferences, key, PLATFORM_LIST_PREFIX)?.let { (handler.second as ListEncoder).decode(it) }
    }
}

class GetAllTask(
    handler: ChannelHandler,
    options: SharedPreferencesPigeonOptions,
    private val allowList: List<String>?,
    continuation: Continuation<*>?,
) : PreferenceTask(handler, options, continuation) {
    override fun run(preferences: SharedPreferences): Any? {
        return HashMap(allowed(preferences, allowList).mapValues { decode(it.value) })
    }
}

class GetKeysTask(
    handler: ChannelHandler,
    options: SharedPreferencesPigeonOptions,
    private val allowList: List<String>?,
    continuation: Continuation<*>?,
) : PreferenceTask(handler, options, continuation) {
    override fun run(preferences: SharedPreferences): Any? {
        return ArrayList(allowed(preferences, allowList).keys)
    }
}

class ClearTask(
    handler: ChannelHandler,
    options: SharedPreferencesPigeonOptions,
    private val allowList: List<String>?,
    continuation: Continuation<*>?,
) : PreferenceTask(handler, options, continuation) {
    override fun run(preferences: SharedPreferences): Any? {
        val editor = preferences.edit()
        for (key in allowed(preferences, allowList).keys) {
            editor.remove(key)
        }
        return editor.commit()
    }
}

interface ValueMapper {
    fun map(value: Any?): Any?
}

// Emits the mapped value of one key for each map snapshot of the upstream flow.
class MappingCollector(
    @JvmField val downstream: DataCollector,
    @JvmField val key: KeySpec,
    @JvmField val mapper: ValueMapper,
) : DataCollector {
    override suspend fun emit(value: Any?) {
        downstream.emit(mapper.map((value as Map<*, *>)[key.name]))
    }
}
