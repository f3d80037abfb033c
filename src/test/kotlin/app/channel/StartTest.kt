/*
 * Runs the started MainActivity under Robolectric and talks to it as Dart would, through the
 * recording FlutterJNI behind activity.messenger. The top-level encode, decode and fromDart
 * helpers here are also used by the other tests in this package. Key tests follow one order:
 * dispatch a key, answer its two key messages by reply id, then read the editable or the last text
 * input message.
 */
package app.channel

import android.app.ActivityManager
import android.content.pm.FeatureInfo
import android.content.pm.PackageManager
import android.os.Build
import android.text.Selection
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import com.example.paperdeep_app.MainActivity
import dart.DartMessenger
import editing.TextInputConnection
import io.flutter.plugins.sharedpreferences.SharedPreferencesAsyncApi
import io.flutter.plugins.sharedpreferences.SharedPreferencesPigeonOptions
import messaging.StandardCodec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import java.nio.ByteBuffer

fun encode(value: Any?): ByteBuffer? = StandardCodec.INSTANCE.encodeMessage(value)

/**
 * Decodes a duplicate, so the stored buffer's position stays put and the same message can be
 * decoded again.
 */
fun decode(buffer: Any?): Any? = StandardCodec.INSTANCE.decodeMessage((buffer as ByteBuffer?)?.duplicate())

// Hands a message to the messenger as Dart would; its answer must reach the engine under the message's reply id.
fun fromDart(messenger: DartMessenger, channel: String, message: Any?): Any? {
    // One more than the responses so far gives each call a fresh id, and checking that the last
    // response carries it proves the handler answered before handleMessageFromDart returned.
    val replyId = messenger.flutterJni.responses.size + 1
    messenger.handleMessageFromDart(channel, encode(message), replyId)
    val response = messenger.flutterJni.responses.last()
    assertEquals(replyId, response[0])
    return decode(response[1])
}

// The started app, driven from the engine's side as Dart would.
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        // setup runs create, start, resume and visible, so each test gets a fresh activity with
        // its parts joined.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun fromDart(channel: String, message: Any?): Any? = fromDart(activity.messenger!!, channel, message)

    @Test
    fun startJoinsTheParts() {
        assertNull(fromDart("flutter/accessibility", hashMapOf("type" to "announce")))
        assertSame(activity.flutterView, activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))
    }

    private fun deviceInfo(): Map<*, *> {
        val envelope = fromDart("dev.fluttercommunity.plus/device_info", arrayListOf("getDeviceInfo", null))
        // The answer is a list whose first item is the device info map.
        return (envelope as List<*>)[0] as Map<*, *>
    }

    @Test
    fun deviceInfoAnswersTheMap() {
        val wifi = FeatureInfo()
        wifi.name = PackageManager.FEATURE_WIFI
        shadowOf(activity.packageManager).addSystemAvailableFeature(wifi)
        // A feature with no name is added beside wifi, and only wifi appears in systemFeatures.
        shadowOf(activity.packageManager).addSystemAvailableFeature(FeatureInfo())
        val memory = ActivityManager.MemoryInfo()
        // 4294967296 bytes is 4096 MiB and 1073741824 bytes is 1024 MiB, so the RAM sizes come
        // back in mebibytes.
        memory.totalMem = 4294967296L
        memory.availMem = 1073741824L
        shadowOf(activity.getSystemService(ActivityManager::class.java)).setMemoryInfo(memory)
        val map = deviceInfo()
        assertEquals(Build.MODEL, map["model"])
        assertEquals(4096L, map["physicalRamSize"])
        assertEquals(1024L, map["availableRamSize"])
        assertEquals(listOf(PackageManager.FEATURE_WIFI), map["systemFeatures"])
        assertEquals(Build.VERSION.SDK_INT, (map["version"] as Map<*, *>)["sdkInt"])
        assertEquals(true, map["isPhysicalDevice"])
        assertNull(fromDart("dev.fluttercommunity.plus/device_info", arrayListOf("getAndroidId", null)))
    }

    @Test
    fun deviceInfoNeedsBrandAndDeviceForTheGenericRule() {
        shadowOf(activity.packageManager).addSystemAvailableFeature(FeatureInfo())
        // A generic brand alone still counts as a physical device; isPhysicalDevice turns false
        // only once the device is generic_x86 as well.
        ShadowBuild.setBrand("generic")
        assertEquals(true, deviceInfo()["isPhysicalDevice"])
        ShadowBuild.setDevice("generic_x86")
        assertEquals(false, deviceInfo()["isPhysicalDevice"])
    }

    @Test
    fun preferencesAnswerThroughTheMessenger() {
        val prefix = SharedPreferencesAsyncApi.PREFIX
        val options = SharedPreferencesPigeonOptions()
        // Pigeon channel names are the prefix plus the method name, and the arguments go as a list
        // ending in the options; setString answers null.
        assertNull(fromDart("$prefix.setString", arrayListOf("name", "paper", options)))
        assertEquals("paper", fromDart("$prefix.getString", arrayListOf("name", options)))
    }

    // Sends a key event to the activity and answers both responders' messages with handled.
    private fun press(event: KeyEvent, handled: Boolean = false) {
        val messenger = activity.messenger!!
        val messages = messenger.flutterJni.platformMessages
        val before = messages.size
        assertTrue(activity.dispatchKeyEvent(event))
        // Each key sends flutter/keydata and then flutter/keyevent, and the indexes below rely on
        // that order.
        assertEquals(listOf("flutter/keydata", "flutter/keyevent"), messages.drop(before).map { it[0] })
        // Only the keydata answer carries handled; keyevent is always answered false.
        messenger.handlePlatformMessageResponse(messages[before][2] as Int, encode(handled))
        messenger.handlePlatformMessageResponse(messages[before + 1][2] as Int, encode(false))
        // After both answers no further key message goes out; only text input messages may follow.
        assertEquals(2, messages.drop(before).count { it[0] != "flutter/textinput" })
    }

    private fun connect(inputType: Int, text: String): TextInputConnection {
        val info = EditorInfo()
        info.inputType = inputType
        info.imeOptions = EditorInfo.IME_ACTION_DONE
        // The FlutterView's input connection is a TextInputConnection whose editable starts with
        // the given text.
        val connection = activity.flutterView!!.onCreateInputConnection(info) as TextInputConnection
        connection.editable.append(text)
        return connection
    }

    @Test
    fun keysEditTheTextInput() {
        val connection = connect(EditorInfo.TYPE_CLASS_TEXT, "hello")
        // Anchor 5 and focus 2 select llo; typing a replaces it, giving hea with the cursor at 3.
        Selection.setSelection(connection.editable, 5, 2)
        press(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A))
        assertEquals("hea", connection.editable.toString())
        assertEquals(3, Selection.getSelectionStart(connection.editable))

        // Shift with left extends the selection backward from 3, so it runs from anchor 3 to 2.
        press(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 0, KeyEvent.META_SHIFT_ON))
        assertEquals(3, Selection.getSelectionStart(connection.editable))
        assertEquals(2, Selection.getSelectionEnd(connection.editable))

        press(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B), handled = true)
        assertEquals("hea", connection.editable.toString())

        press(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A))
        assertEquals("hea", connection.editable.toString())
        // After the up event, the keyboard manager's second set is empty again.
        assertTrue((activity.keyboardManager!!.second as HashSet<*>).isEmpty())

        // On a single-line field Enter is not typed; it is sent as performAction with the field's
        // IME action.
        press(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        val action = activity.messenger!!.flutterJni.platformMessages.last()
        assertEquals("flutter/textinput", action[0])
        assertEquals(listOf("TextInputClient.performAction", EditorInfo.IME_ACTION_DONE), decode(action[1]))
    }

    @Test
    fun enterOnAMultiLineFieldTypesANewLine() {
        val connection = connect(EditorInfo.TYPE_CLASS_TEXT or EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE, "ab")
        Selection.setSelection(connection.editable, 1)
        // With multi-line input, Enter inserts a newline at the cursor, giving a, newline, b.
        press(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        assertEquals("a\nb", connection.editable.toString())
        press(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP))
        assertEquals(0, Selection.getSelectionEnd(connection.editable))
    }
}
