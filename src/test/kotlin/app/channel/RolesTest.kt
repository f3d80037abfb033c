/*
 * Exercises the other roles ChannelHandler takes, each chosen by its constructor's argument types:
 * streams over a socket, an asset source, child views, update ops, view models, window layout,
 * insets animations, the engine loader and a few plain holders. Many checks read the generic
 * first, second and third fields, whose meaning differs from role to role. All tests run on
 * Robolectric with the application context.
 */
package app.channel

import android.app.Activity
import android.content.Context
import android.content.res.AssetFileDescriptor
import android.location.LocationManager
import android.os.ParcelFileDescriptor
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsAnimation
import androidx.recyclerview.widget.RecyclerView
import anim.AnimationEntry
import anim.InsetsAnimationRegistry
import base.ExtrasBase
import base.StreamConnection
import bridge.ChannelBridge
import compat.InsetsAnimation
import compat.InsetsState
import extrakeys.ModelKeys
import kotlinx.coroutines.runBlocking
import layout.LayoutInfo
import lifecycle.ModelFactory
import lifecycle.ModelStore
import lifecycle.StoredModel
import loader.EngineLoader
import ops.UpdateOp
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pool.ObjectPool
import streams.StreamCallback
import text.MatchGroups
import ui.InvalidateAction
import widget.RecyclerCallback
import widget.TwilightState
import windowlayout.ListenerEntry
import windowlayout.ListenerRegistry
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.function.Consumer
import java.util.regex.Pattern

@RunWith(RobolectricTestRunner::class)
class RolesTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun bufferedStreamsCarryBytesBothWays() {
        // Port 0 picks a free loopback port, and the backlog of 1 holds the one client socket
        // accepted below.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            Socket(server.inetAddress, server.localPort).use { socket ->
                val peer = server.accept()
                val streams = ChannelHandler(StreamConnection(socket))
                // Sink and source are made once and then reused.
                assertSame(streams.getSink(), streams.getSink())
                assertSame(streams.getSource(), streams.getSource())
                streams.getSink().writeUtf8("ping\n").flush()
                assertEquals("ping", peer.getInputStream().bufferedReader().readLine())
                peer.getOutputStream().write("pong\n".toByteArray())
                assertEquals("pong", streams.getSource().readUtf8Line())
                peer.close()
            }
        }
    }

    @Test
    fun assetSourceLoadsItsBytesAndRejectsOtherSources() {
        // The temp file holds three bytes; the read-only descriptor spans it from offset 0 to its
        // full length.
        val file = File.createTempFile("asset", ".bin")
        file.writeBytes(byteArrayOf(1, 2, 3))
        val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        val source = ChannelHandler(AssetFileDescriptor(descriptor, 0, file.length()), "asset.bin")
        assertEquals("asset.bin", source.getTag())
        assertArrayEquals(byteArrayOf(1, 2, 3), runBlocking { source.load() } as ByteArray)
        // A plain File is refused with IllegalArgumentException instead of being read.
        assertThrows(IllegalArgumentException::class.java) { ChannelHandler(file, "asset.bin") }
    }

    @Test
    fun childViewsComeFromTheRecyclerView() {
        val recyclerView = RecyclerView(context)
        val child = View(context)
        recyclerView.addView(View(context))
        recyclerView.addView(child)
        val children = ChannelHandler(RecyclerCallback(recyclerView))
        // Children are read by index from the wrapped RecyclerView, so index 1 is the second view
        // added.
        assertSame(child, children.getChildAt(1))
        assertEquals(2, children.getChildCount())
        assertEquals("0, hidden list:0", children.toString())
    }

    @Test
    fun flushListReturnsOpsToThePoolOnce() {
        val ops = ChannelHandler(null as StreamCallback?)
        val list = arrayListOf(UpdateOp(), UpdateOp())
        // The first flush moves both ops into the pool held in first and empties the list; the
        // second flush finds the list empty, so the pool stays at 2.
        ops.flushList(list)
        ops.flushList(list)
        assertTrue(list.isEmpty())
        assertEquals(2, (ops.first as ObjectPool).items.size)
        (ops.third as ArrayList<Any?>).add(UpdateOp())
        // With one default UpdateOp pending in third and a count of 0, position 7 comes back
        // unchanged.
        assertEquals(7, ops.notifyRange(7, 0))
    }

    open class FirstModel : StoredModel()

    class SecondModel : StoredModel()

    @Test
    fun viewModelsAreReusedOrReplaced() {
        val store = ModelStore()
        var lastExtras: ExtrasBase? = null
        val factory = object : ModelFactory {
            // Builds models reflectively through their no-argument constructors; createWithExtras
            // also records the extras it was given.
            override fun create(modelClass: Class<*>): StoredModel = modelClass.newInstance() as StoredModel

            override fun createWithExtras(modelClass: Class<*>, extras: ExtrasBase): StoredModel {
                lastExtras = extras
                return create(modelClass)
            }
        }
        val extras = ExtrasBase()
        extras.map["given"] = 1
        val models = ChannelHandler(store, factory, extras)
        val first = models.getViewModel(FirstModel::class, "key")
        /**
         * The extras handed to the factory are the given ones plus the key under ModelKeys.KEY.
         */
        assertEquals(mapOf("given" to 1, ModelKeys.KEY to "key"), lastExtras!!.map)
        assertSame(first, models.getViewModel(FirstModel::class, "key"))
        /**
         * Asking for a different class under the same key replaces the stored model and clears the
         * old one.
         */
        val second = models.getViewModel(SecondModel::class, "key")
        assertTrue(second is SecondModel)
        assertTrue(first.cleared)
        assertSame(second, store.map["key"])
    }

    @Test
    fun windowLayoutNotifiesThatActivityOncePerChange() {
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        val other = Robolectric.buildActivity(Activity::class.java).get()
        val seen = ArrayList<LayoutInfo>()
        val registry = ListenerRegistry()
        val entry = ListenerEntry(activity, Consumer { seen.add(it) })
        registry.listeners.add(entry)
        // The other activity's consumer throws, so any call to it fails the test.
        registry.listeners.add(ListenerEntry(other, Consumer { throw AssertionError("other activity notified") }))
        val layout = ChannelHandler(ChannelBridge(registry, 6))
        layout.setWindowLayoutInfo(activity, LayoutInfo(listOf("fold")))
        // An equal LayoutInfo the second time causes no call; only a change notifies, so three
        // updates give two calls.
        layout.setWindowLayoutInfo(activity, LayoutInfo(listOf("fold")))
        layout.setWindowLayoutInfo(activity, LayoutInfo(listOf()))
        assertEquals(listOf(LayoutInfo(listOf("fold")), LayoutInfo(listOf())), seen)
        assertEquals(LayoutInfo(listOf()), entry.lastInfo)
    }

    @Test
    fun insetsAnimationsCountSystemBarsAndThrowForListeners() {
        val registry = InsetsAnimationRegistry()
        val entry = AnimationEntry()
        registry.entries.add(entry)
        val animations = ChannelHandler(registry)
        // Both animations run 100 ms with no interpolator, and only the status bar one counts as
        // running.
        val bars = InsetsAnimation(WindowInsetsAnimation(WindowInsets.Type.statusBars(), null, 100))
        val ime = InsetsAnimation(WindowInsetsAnimation(WindowInsets.Type.ime(), null, 100))
        animations.registerView(bars)
        animations.registerView(ime)
        assertEquals(1, entry.runningCount)
        animations.unregisterView(ime)
        assertEquals(1, entry.runningCount)
        animations.unregisterView(bars)
        assertEquals(0, entry.runningCount)

        val insets = InsetsState(WindowInsets.Builder().build())
        (animations.second as HashMap<Any?, Any?>)[bars] = 15
        // While the entry has no listeners, updating bounds for both animations throws nothing.
        animations.updateLayoutBounds(insets, listOf(bars, ime))
        entry.listeners.add("listener")
        animations.registerView(bars)
        // Once the entry has a listener, registering still works, but unregistering and updating
        // bounds throw IllegalStateException.
        assertThrows(IllegalStateException::class.java) { animations.unregisterView(bars) }
        assertThrows(IllegalStateException::class.java) { animations.updateLayoutBounds(insets, listOf(bars)) }
    }

    @Test
    fun engineLoaderIsMadeOnce() {
        // getDefaultInstance makes one instance and returns that same one on every later call.
        val instance = ChannelHandler.getDefaultInstance()!!
        assertSame(instance, ChannelHandler.getDefaultInstance())
        val loader = instance.first as EngineLoader
        // The loader is built but neither initialized nor started, and it shares its executor with
        // third.
        assertFalse(loader.initialized || loader.started)
        assertTrue(loader.flutterJni != null)
        assertSame(loader.executorService, instance.third as ExecutorService)
    }

    @Test
    fun storingRolesKeepWhatTheyAreGiven() {
        val headers = mapOf("Accept" to "text/plain")
        // toString shows the url and the headers; the body bytes do not appear.
        assertEquals(
            "<UrlConnectionConfigure url=https://example.test/a headers={Accept=text/plain}>",
            ChannelHandler("https://example.test/a", headers, byteArrayOf(1)).toString(),
        )
        val locationManager = context.getSystemService(LocationManager::class.java)
        val twilight = ChannelHandler(context, locationManager)
        // The twilight role is kind 9, with the context and the location manager in first and
        // second and a new TwilightState in third.
        assertEquals(listOf(9, context, locationManager), listOf(twilight.kind, twilight.first, twilight.second))
        assertTrue(twilight.third is TwilightState)
        val matcher = Pattern.compile("a").matcher("abc")
        val match = ChannelHandler(matcher, "abc" as CharSequence)
        // The MatchGroups in second points back at the same handler.
        assertSame(match, (match.second as MatchGroups).handler)
        assertSame(matcher, match.first)
        val action = InvalidateAction()
        assertSame(action, ChannelHandler(action).first)
        assertTrue(ChannelHandler().first is ConcurrentLinkedQueue<*>)
        // The no-argument role makes a new queue for each instance.
        assertNotSame(ChannelHandler().first, ChannelHandler().first)
    }
}
