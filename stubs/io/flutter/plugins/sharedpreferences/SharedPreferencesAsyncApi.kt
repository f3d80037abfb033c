// Stand-in for the shared preferences plugin's generated glue (the plugin is not on a registry here): the API
// that the app implements, and setUp, which serves each member on a message channel of the messenger.
package io.flutter.plugins.sharedpreferences

import app.channel.ChannelHandler
import kotlinx.coroutines.runBlocking
import messaging.MessageReceiver
import messaging.Messenger
import messaging.Reply
import messaging.StandardCodec
import java.io.Serializable

/**
 * Holds only a file name, while the plugin's real options class also carries a flag that chooses
 * DataStore over SharedPreferences.
 */
class SharedPreferencesPigeonOptions(@JvmField val fileName: String? = null) : Serializable

interface SharedPreferencesAsyncApi {
    suspend fun setBool(key: String, value: Boolean, options: SharedPreferencesPigeonOptions)

    suspend fun setString(key: String, value: String, options: SharedPreferencesPigeonOptions)

    suspend fun setInt(key: String, value: Long, options: SharedPreferencesPigeonOptions)

    suspend fun setDouble(key: String, value: Double, options: SharedPreferencesPigeonOptions)

    suspend fun setEncodedStringList(key: String, value: String, options: SharedPreferencesPigeonOptions)

    suspend fun setDeprecatedStringList(key: String, value: List<String>, options: SharedPreferencesPigeonOptions)

    suspend fun getString(key: String, options: SharedPreferencesPigeonOptions): Any?

    suspend fun getBool(key: String, options: SharedPreferencesPigeonOptions): Any?

    suspend fun getDouble(key: String, options: SharedPreferencesPigeonOptions): Any?

    suspend fun getInt(key: String, options: SharedPreferencesPigeonOptions): Any?

    suspend fun getPlatformEncodedStringList(key: String, options: SharedPreferencesPigeonOptions): Any?

    suspend fun getStringList(key: String, options: SharedPreferencesPigeonOptions): Any?

    suspend fun clear(allowList: List<String>?, options: SharedPreferencesPigeonOptions)

    suspend fun getAll(allowList: List<String>?, options: SharedPreferencesPigeonOptions): Any?

    suspend fun getKeys(allowList: List<String>?, options: SharedPreferencesPigeonOptions): Any?

    companion object {
        const val PREFIX = "dev.flutter.pigeon.shared_preferences_android.SharedPreferencesAsyncApi"

        // Each channel takes the member's arguments as a list and replies with its result.
        @Suppress("UNCHECKED_CAST")
        fun setUp(messenger: Messenger, api: SharedPreferencesAsyncApi) {
            val members = mapOf<String, suspend (List<Any?>, SharedPreferencesPigeonOptions) -> Any?>(
                "setBool" to { a, o -> api.setBool(a[0] as String, a[1] as Boolean, o) },
                "setString" to { a, o -> api.setString(a[0] as String, a[1] as String, o) },
                "setInt" to { a, o -> api.setInt(a[0] as String, (a[1] as Number).toLong(), o) },
                "setDouble" to { a, o -> api.setDouble(a[0] as String, a[1] as Double, o) },
                "setEncodedStringList" to { a, o -> api.setEncodedStringList(a[0] as String, a[1] as String, o) },
                "setDeprecatedStringList" to { a, o -> api.setDeprecatedStringList(a[0] as String, a[1] as List<String>, o) },
                "getString" to { a, o -> api.getString(a[0] as String, o) },
                "getBool" to { a, o -> api.getBool(a[0] as String, o) },
                "getDouble" to { a, o -> api.getDouble(a[0] as String, o) },
                "getInt" to { a, o -> api.getInt(a[0] as String, o) },
                "getPlatformEncodedStringList" to { a, o -> api.getPlatformEncodedStringList(a[0] as String, o) },
                "getStringList" to { a, o -> api.getStringList(a[0] as String, o) },
                "clear" to { a, o -> api.clear(a[0] as List<String>?, o) },
                "getAll" to { a, o -> api.getAll(a[0] as List<String>?, o) },
                "getKeys" to { a, o -> api.getKeys(a[0] as List<String>?, o) },
            )
            for ((name, member) in members) {
                ChannelHandler(messenger, "$PREFIX.$name", StandardCodec.INSTANCE, 4).setStreamHandler(
                    object : MessageReceiver {
                        override fun onMessage(message: Any?, reply: Reply) {
                            val arguments = message as List<Any?>
                            val result = runBlocking { member(arguments, arguments.last() as SharedPreferencesPigeonOptions) }
                            // Replies with the bare result, or null for a member returning Unit,
                            // and lets any exception thrown by the member escape onMessage;
                            // Pigeon-generated handlers instead wrap a result in a one-element
                            // list and catch the throwable, replying with a list of its code,
                            // message and details.
                            reply.reply(if (result == Unit) null else result)
                        }
                    },
                )
            }
        }
    }
}
