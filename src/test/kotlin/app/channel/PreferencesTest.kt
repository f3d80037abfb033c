/*
 * Checks ChannelHandler's preferences role on Robolectric's application context: typed setters and
 * getters, allow lists on the bulk calls, choice of file by options, and a flow mapper. Each test
 * builds a fresh handler, and the default options go to the app's default preferences file.
 */
package app.channel

import android.content.Context
import encoding.ListEncoder
import io.flutter.plugins.sharedpreferences.SharedPreferencesPigeonOptions
import keys.KeySpec
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import preferences.ValueMapper

@RunWith(RobolectricTestRunner::class)
class PreferencesTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val preferences = ChannelHandler(context, ListEncoder())
    private val options = SharedPreferencesPigeonOptions()

    @Test
    fun eachValueComesBackFromItsGetter() = runBlocking {
        preferences.setBool("bool", true, options)
        preferences.setInt("int", 42L, options)
        preferences.setDouble("double", 2.5, options)
        preferences.setString("string", "text", options)
        preferences.setEncodedStringList("encoded", "encoded-list", options)
        preferences.setDeprecatedStringList("list", listOf("a", "b"), options)
        assertEquals(true, preferences.getBool("bool", options))
        assertEquals(42L, preferences.getInt("int", options))
        assertEquals(2.5, preferences.getDouble("double", options))
        assertEquals("text", preferences.getString("string", options))
        // getStringList returns the stored encoded text unchanged, while the plain list from
        // setDeprecatedStringList comes back whole from getPlatformEncodedStringList.
        assertEquals("encoded-list", preferences.getStringList("encoded", options))
        assertEquals(listOf("a", "b"), preferences.getPlatformEncodedStringList("list", options))

        // Getters answer null for a missing key and for a value of another kind: the encoded list
        // is not a string to getString, and the plain list is not an encoded one to getStringList.
        assertNull(preferences.getString("missing", options))
        assertNull(preferences.getInt("string", options))
        assertNull(preferences.getString("double", options))
        assertNull(preferences.getString("encoded", options))
        assertNull(preferences.getStringList("list", options))
        assertNull(preferences.getDouble("int", options))
    }

    @Test
    fun allowListLimitsGetAllGetKeysAndClear() = runBlocking {
        preferences.setString("kept", "k", options)
        preferences.setDouble("other", 1.5, options)
        // A non-null allow list limits results to its keys and skips absent ones such as absent;
        // null means every key.
        assertEquals(mapOf("other" to 1.5), preferences.getAll(listOf("other"), options))
        assertEquals(mapOf("kept" to "k", "other" to 1.5), preferences.getAll(null, options))
        assertEquals(listOf("kept"), preferences.getKeys(listOf("kept", "absent"), options))
        // clear follows the same rule: a list removes only those keys, and null removes all.
        preferences.clear(listOf("other"), options)
        assertEquals(listOf("kept"), preferences.getKeys(null, options))
        preferences.clear(null, options)
        assertEquals(emptyList<String>(), preferences.getKeys(null, options))
    }

    @Test
    fun fileNameChoosesTheFile() = runBlocking {
        preferences.setString("key", "custom", SharedPreferencesPigeonOptions("custom_file"))
        preferences.setString("key", "default", options)
        assertEquals("custom", context.getSharedPreferences("custom_file", 0).getString("key", null))
        // Default options write to Android's default preferences file, named after the package
        // plus the _preferences suffix.
        assertEquals("default", context.getSharedPreferences(context.packageName + "_preferences", 0).getString("key", null))
    }

    @Test
    fun collectMapsOneKeyOfEachSnapshot() = runBlocking {
        val upstream = flowOf(mapOf("count" to 1, "other" to "x"), mapOf("other" to "y"))
        val mapper = object : ValueMapper {
            override fun map(value: Any?): Any? = "mapped $value"
        }
        val seen = ArrayList<Any?>()
        // Each snapshot gives the mapper its value under count, so a snapshot without that key
        // maps null instead of being skipped.
        ChannelHandler(upstream, KeySpec("count"), mapper, 0).collect { seen.add(it) }
        assertEquals(listOf("mapped 1", "mapped null"), seen)
    }
}
