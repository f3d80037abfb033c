/*
 * Builds, in onCreate, the path between this activity and Dart: a DartMessenger over the loader's
 * FlutterJNI, a FlutterView on that messenger as the content, a keyboard manager made from the
 * view, and handlers for the device info and preferences channels. Key events then pass through
 * dispatchKeyEvent to that manager.
 */
package activity

import android.app.Activity
import android.app.ActivityManager
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import app.channel.ChannelHandler
import calls.Invocation
import dart.DartMessenger
import encoding.ListEncoder
import io.flutter.embedding.android.FlutterView
import io.flutter.plugins.sharedpreferences.SharedPreferencesAsyncApi
import loader.EngineLoader
import messaging.StandardCodec

// Does what the engine's activity does: joins the engine's messenger, view, accessibility channel and keyboard
// manager, and registers the device info and preferences plugins.
open class BaseActivity : Activity() {
    /**
     * Null until onCreate runs; it is set there before any handler is registered on it.
     */
    @JvmField
    var messenger: DartMessenger? = null

    @JvmField
    var flutterView: FlutterView? = null

    @JvmField
    var keyboardManager: ChannelHandler? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The default instance's first must already hold an EngineLoader with flutterJni set, or
        // onCreate throws.
        val loader = ChannelHandler.getDefaultInstance()!!.first as EngineLoader
        val jni = loader.flutterJni!!
        val messenger = DartMessenger(jni)
        this.messenger = messenger
        ChannelHandler(messenger, jni)
        val view = FlutterView(this, messenger)
        flutterView = view
        setContentView(view)
        keyboardManager = ChannelHandler(view)

        val deviceInfoChannel = "dev.fluttercommunity.plus/device_info"
        val deviceInfo = ChannelHandler(packageManager, getSystemService(ActivityManager::class.java), contentResolver, 11)
        // Kind 17 makes the Invocation decode method calls and answer them through deviceInfo,
        // which it uses as the CallHandler.
        messenger.setMessageHandler(
            deviceInfoChannel,
            Invocation(ChannelHandler(messenger, deviceInfoChannel, StandardCodec.INSTANCE, 4), 17, deviceInfo),
        )
        SharedPreferencesAsyncApi.setUp(messenger, ChannelHandler(this, ListEncoder()))
        Log.i(
            "BaseActivity",
            "Started: messenger on $jni, accessibility on flutter/accessibility, view $view with keyboard manager, " +
                "device info on $deviceInfoChannel, preferences on ${SharedPreferencesAsyncApi.PREFIX}",
        )
    }

    // Key events go to the keyboard manager first.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // A true from the manager consumes the event; only otherwise does the activity's normal
        // dispatch run.
        return keyboardManager!!.handleKeyEvent(event) || super.dispatchKeyEvent(event)
    }
}
