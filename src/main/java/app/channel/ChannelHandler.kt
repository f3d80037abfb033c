/*
 * Bundles many unrelated Android and Flutter helpers into one class with three untyped slots,
 * first, second and third, which are filled by whichever constructor built the instance; kind
 * records which constructor that was. Each method casts the slots to the types its own role needs,
 * so a method works only on an instance built by the matching constructor, and any other instance
 * fails the cast with ClassCastException. The roles include a styled-attribute reader, a named
 * message channel, an event-channel endpoint, a shared-preferences store, a keyboard event router,
 * an insets-animation tracker, a window-layout cache and a view-model lookup. Every preference
 * call runs its task on a single-thread dispatcher held in third. toString is the only member that
 * branches on kind.
 */
package app.channel

import android.app.Activity
import android.app.ActivityManager
import android.content.ContentResolver
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.FeatureInfo
import android.content.pm.PackageManager
import android.content.res.AssetFileDescriptor
import android.content.res.ColorStateList
import android.content.res.Resources
import android.content.res.TypedArray
import android.graphics.Insets
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.location.LocationManager
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.provider.Settings
import android.text.InputType
import android.text.Selection
import android.util.AttributeSet
import android.util.Log
import android.util.LruCache
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo

import anim.InsetsAnimationRegistry

import base.ExtrasBase
import base.StreamConnection

import bits.BitBucket

import bridge.ChannelBridge

import calls.Invocation

import channels.CallResult
import channels.KeyEventChannel

import compat.ChannelKeyResponder
import compat.InsetsAnimation
import compat.InsetsState

import dart.DartMessenger

import drawables.DrawableManager

import editing.TextInputConnection

import encoding.ListEncoder

import engine.ComponentHolder

import errors.Failures

import extrakeys.ModelKeys

import extras.MutableExtras

import fontparse.FontXmlParser

import fonts.FontCallback

import graphicscompat.TypefaceLoader

import io.flutter.embedding.android.FlutterView
import io.flutter.embedding.engine.FlutterJNI
import io.flutter.plugins.sharedpreferences.SharedPreferencesAsyncApi
import io.flutter.plugins.sharedpreferences.SharedPreferencesPigeonOptions

import java.io.IOException
import java.io.Serializable
import java.nio.ByteBuffer
import java.util.Locale
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import java.util.regex.Matcher

import keyboard.EmbedderKeyResponder
import keyboard.EventCallbackBuilder
import keyboard.KeyResponder
import keyboard.KeyboardViewDelegate
import keyboard.ResponseCallback

import keys.KeySpec

import kotlin.reflect.KClass

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

import layout.LayoutInfo

import lifecycle.KeyedModelFactory
import lifecycle.ModelFactory
import lifecycle.ModelStore
import lifecycle.StoredModel

import loader.EngineLoader

import loading.AsyncLoader
import loading.LoadTask

import messaging.BinaryHandler
import messaging.CallHandler
import messaging.EventSinkImpl
import messaging.MessageCodec
import messaging.MessageReceiver
import messaging.Messenger
import messaging.Reply
import messaging.ReplyAdapter
import messaging.StandardCodec
import messaging.StreamChannel
import messaging.StreamHandler

import okio.BufferedSink
import okio.BufferedSource
import okio.buffer

import ops.UpdateOp

import org.xmlpull.v1.XmlPullParserException

import pool.ObjectPool

import preferences.ClearTask
import preferences.GetAllTask
import preferences.GetBoolTask
import preferences.GetDoubleTask
import preferences.GetIntTask
import preferences.GetKeysTask
import preferences.GetPlatformEncodedStringListTask
import preferences.GetStringListTask
import preferences.GetStringTask
import preferences.MappingCollector
import preferences.SetBoolTask
import preferences.SetDeprecatedStringListTask
import preferences.SetDoubleTask
import preferences.SetEncodedStringListTask
import preferences.SetIntTask
import preferences.SetStringTask
import preferences.ValueMapper

import replies.ReplySink

import res.CompatResources

import semantics.SemanticsAction

import streams.StreamCallback
import streams.StreamPair

import text.MatchGroups

import threading.PoolThreadFactory

import ui.CallbackRunnable
import ui.InvalidateAction

import widget.RecyclerCallback
import widget.TwilightState

import windowlayout.ListenerRegistry

// One class playing several unrelated roles; kind tells which role an instance has.
class ChannelHandler : StreamPair, BinaryHandler, AsyncLoader, SharedPreferencesAsyncApi, Flow<Any?>, CallHandler {
    /**
     * Records which constructor built the instance. toString reads it to choose between the kind
     * 15 and kind 20 text, and no other shown member checks it.
     */
    @JvmField
    val kind: Int

    /**
     * Primary slot whose type depends on kind. For example, it holds a Context for kinds 10 and
     * 16, a Messenger for the named-channel form, and the array of key responders for kind 21.
     */
    @JvmField
    var first: Any? = null

    /**
     * Secondary slot whose type depends on kind. Examples are a TypedArray for kind 16, the
     * redispatch set for kind 21, the lock for kind 6 and the active-sink reference for kind 5.
     */
    @JvmField
    var second: Any? = null

    /**
     * Third slot whose type depends on kind. Examples are the coroutine dispatcher for kind 10,
     * the buffered source for kind 1, and the view delegate for kind 21.
     */
    @JvmField
    var third: Any? = null

    /**
     * Leaves all three slots null, so the caller must fill them before using the instance, as
     * getDefaultInstance does for kind 19.
     */
    constructor(kind: Int) {
        this.kind = kind
    }

    /**
     * Stores the slots exactly as given. With a Messenger, a channel name and a MessageCodec in
     * that order, the instance serves send and setStreamHandler. With a PackageManager, an
     * ActivityManager and a ContentResolver, it serves handleMethodCall.
     */
    constructor(
        first: Any?,
        second: Any?,
        third: Any?,
        kind: Int,
    ) {
        this.kind = kind
        this.first = first
        this.second = second
        this.third = third
    }

    /**
     * Kind 20: body goes into second and headers into third, which differs from the parameter
     * order. toString prints the url and headers, not the body.
     */
    constructor(url: String?, headers: Map<*, *>?, body: ByteArray?) {
        kind = 20
        first = url
        second = body
        third = headers
    }

    /**
     * Kind 1: wraps the connection's raw sink and source in okio buffers once, here. getSink and
     * getSource then return these same buffer objects on every call, so any buffered bytes stay
     * with them.
     */
    constructor(connection: StreamConnection) {
        kind = 1
        first = connection
        second = connection.rawSink.buffer()
        third = connection.rawSource.buffer()
    }

    /**
     * Kind 7: holds the store, the factory and the default extras that getViewModel uses to find
     * or create models.
     */
    constructor(store: ModelStore, factory: ModelFactory?, extras: ExtrasBase) {
        kind = 7
        first = store
        second = factory
        third = extras
    }

    /**
     * Kind 15: the BitBucket and the list are what toString reports. getChildAt and getChildCount
     * read the RecyclerView reached through the callback.
     */
    constructor(callback: RecyclerCallback?) {
        kind = 15
        first = callback
        second = BitBucket()
        third = ArrayList<Any?>()
    }

    /**
     * Kind 8: the type check runs after first and second are assigned. A source that is not an
     * AssetFileDescriptor throws IllegalArgumentException, so the partly filled object never
     * reaches the caller. getTag returns name.
     */
    constructor(source: Any, name: String?) {
        kind = 8
        first = source
        second = name
        if (source !is AssetFileDescriptor) {
            throw IllegalArgumentException(
                "source should be AssetFileDescriptor but it's " + source.javaClass.name,
            )
        }
        third = source
    }

    /**
     * Kind 16: holds the context and the TypedArray. third stays null until loadFont puts a
     * reusable TypedValue there. recycle must be the last call on the instance.
     */
    constructor(context: Context?, attributes: TypedArray?) {
        kind = 16
        first = context
        second = attributes
    }

    /**
     * Kind 13: keeps the action in first, with a thread-safe empty list in second and an empty map
     * in third.
     */
    constructor(action: InvalidateAction?) {
        kind = 13
        second = CopyOnWriteArrayList<Any?>()
        third = HashMap<Any?, Any?>()
        first = action
    }

    /**
     * Kind 9: holds the context and location manager together with a fresh TwilightState in third.
     */
    constructor(context: Context?, locationManager: LocationManager?) {
        kind = 9
        third = TwilightState()
        first = context
        second = locationManager
    }

    /**
     * Kind 14: first is an ObjectPool built with 30, and flushList returns UpdateOps to it.
     * notifyRange reads the list in third. The callback parameter itself is not stored in any
     * slot.
     */
    constructor(callback: StreamCallback?) {
        kind = 14
        first = ObjectPool(30)
        second = ArrayList<Any?>()
        third = ArrayList<Any?>()
        StreamCallback(this, 2)
    }

    /**
     * Kind 2: first builds a kind-4 channel named flutter/accessibility with the standard codec
     * and installs a bridge bound to this as its handler. It then stores jni, which both
     * dispatchSemanticsAction methods use.
     */
    constructor(messenger: DartMessenger?, jni: FlutterJNI?) {
        kind = 2
        val bridge = ChannelBridge(this, 4)
        val channel = ChannelHandler(messenger, "flutter/accessibility", StandardCodec.INSTANCE, 4)
        first = channel
        channel.setStreamHandler(bridge)
        second = jni
    }

    /**
     * Kind 21: second holds the set of events currently being redispatched, and third holds the
     * view delegate. The responders in first are kept in order: the embedder responder, then the
     * channel responder. The bridge built last gets this instance as its delegate.
     */
    constructor(view: KeyboardViewDelegate) {
        kind = 21
        second = HashSet<KeyEvent>()
        third = view
        first = arrayOf<KeyResponder>(
            EmbedderKeyResponder(view.getBinaryMessenger()),
            ChannelKeyResponder(KeyEventChannel(view.getBinaryMessenger())),
        )
        ChannelBridge(view.getBinaryMessenger()).delegate = this
    }

    /**
     * Kind 3: holds only an empty lock-free concurrent queue in first.
     */
    constructor() {
        kind = 3
        first = ConcurrentLinkedQueue<Any?>()
    }

    /**
     * Kind 5: second holds the single active event sink, and it is null while nobody is listening.
     * handleEventChannelCall swaps it atomically on listen and cancel.
     */
    constructor(channel: StreamChannel?, streamHandler: StreamHandler?) {
        kind = 5
        third = channel
        second = AtomicReference<EventSinkImpl?>(null)
        first = streamHandler
    }

    /**
     * Kind 10: limitedParallelism(1) gives a view of the IO dispatcher that runs at most one task
     * at a time. The preference tasks submitted below therefore never run at the same time as each
     * other.
     */
    constructor(context: Context, listEncoder: ListEncoder) {
        kind = 10
        first = context
        second = listEncoder
        third = Dispatchers.IO.limitedParallelism(1)
    }

    /**
     * Kind 18: second maps each tracked animation to a side mask that updateLayoutBounds reads.
     * third is the registry whose entries registerView and unregisterView count against.
     */
    constructor(registry: InsetsAnimationRegistry?) {
        kind = 18
        third = registry
        second = HashMap<Any?, Any?>()
    }

    /**
     * Kind 6: the lock guards the WeakHashMap of the last layout seen per activity. Its weak keys
     * let a destroyed Activity be garbage-collected without an explicit removal.
     */
    constructor(bridge: ChannelBridge?) {
        kind = 6
        first = bridge
        second = ReentrantLock()
        third = WeakHashMap<Activity, LayoutInfo>()
    }

    /**
     * Kind 12: keeps the matcher in first and a MatchGroups built over this instance in second.
     * third stays null, and input is not kept.
     */
    constructor(matcher: Matcher?, input: CharSequence) {
        kind = 12
        first = matcher
        second = MatchGroups(this)
    }

    /**
     * Resolves a drawable attribute through CompatResources with the stored context when it holds
     * a resource id. If the attribute is absent or its id is 0, it falls back to the TypedArray's
     * own getDrawable, which may return null.
     */
    fun getDrawable(index: Int): Drawable? {
        val typedArray = second as TypedArray
        if (typedArray.hasValue(index)) {
            val resourceId = typedArray.getResourceId(index, 0)
            if (resourceId != 0) {
                return CompatResources.getDrawable(first as Context, resourceId)
            }
        }
        return typedArray.getDrawable(index)
    }

    /**
     * Encodes message with the codec in third and sends it on the channel whose name is in second.
     * A null callback sends with no reply handler; otherwise the reply comes back through a
     * ReplyAdapter bound to this channel.
     */
    fun send(message: Any?, callback: Reply?) {
        (first as Messenger).send(
            second as String,
            (third as MessageCodec).encodeMessage(message),
            if (callback == null) null else ReplyAdapter(this, 0, callback),
        )
    }

    /**
     * Registers the handler under the channel name in second. A null receiver clears the
     * registration; otherwise incoming messages reach the receiver wrapped in an Invocation tied
     * to this channel.
     */
    fun setStreamHandler(receiver: MessageReceiver?) {
        (first as Messenger).setMessageHandler(
            second as String,
            if (receiver == null) null else Invocation(this, 16, receiver),
        )
    }

    /**
     * Collects the upstream flow held in first. Each value passes through a MappingCollector built
     * from the KeySpec and ValueMapper in second and third before reaching collector.
     */
    override suspend fun collect(collector: FlowCollector<Any?>) {
        (first as Flow<*>).collect(MappingCollector(collector, second as KeySpec, third as ValueMapper))
    }

    /**
     * Unlike getDrawable, this has no TypedArray fallback: it returns null whenever the attribute
     * is missing or its id is 0. The lookup holds the shared DrawableManager's monitor, so
     * concurrent callers take turns.
     */
    fun getBgDrawable(index: Int): Drawable? {
        if ((second as TypedArray).hasValue(index)) {
            val resourceId = (second as TypedArray).getResourceId(index, 0)
            if (resourceId != 0) {
                val manager = DrawableManager.get()
                val context = first as Context
                return synchronized(manager) {
                    manager.resourceManager.getDrawable(context, resourceId, true)
                }
            }
        }
        return null
    }

    /**
     * Kind 15 only: reads the child directly from the RecyclerView held by the callback in first.
     */
    fun getChildAt(index: Int): View? {
        return (first as RecyclerCallback).recyclerView.getChildAt(index)
    }

    fun getChildCount(): Int {
        return (first as RecyclerCallback).recyclerView.childCount
    }

    /**
     * Answers only the method getDeviceInfo; any other method name gets notImplemented. The reply
     * map is built from Build constants together with the PackageManager, ActivityManager and
     * ContentResolver held in first, second and third.
     */
    override fun handleMethodCall(
        call: Invocation,
        result: CallResult,
    ) {
        if ((call.method as String) == "getDeviceInfo") {
            val map = HashMap<String, Any?>()
            map["board"] = Build.BOARD
            map["bootloader"] = Build.BOOTLOADER
            val brand = Build.BRAND
            map["brand"] = brand
            val device = Build.DEVICE
            map["device"] = device
            map["display"] = Build.DISPLAY
            val fingerprint = Build.FINGERPRINT
            map["fingerprint"] = fingerprint
            val hardware = Build.HARDWARE
            map["hardware"] = hardware
            map["host"] = Build.HOST
            map["id"] = Build.ID
            val manufacturer = Build.MANUFACTURER
            map["manufacturer"] = manufacturer
            val model = Build.MODEL
            map["model"] = model
            val product = Build.PRODUCT
            map["product"] = product
            // device_name is read from Settings.Global only on API 25 and above; on older devices
            // the map has no name key at all. When the setting is missing, the value becomes an
            // empty string.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                val string = Settings.Global.getString(
                    third as ContentResolver,
                    "device_name",
                )
                map["name"] = string ?: ""
            }
            // Copies each ABI array into a List. An empty array gives an empty list, for example
            // on a device with no 32-bit ABIs.
            map["supported32BitAbis"] = listOf(*Build.SUPPORTED_32_BIT_ABIS)
            map["supported64BitAbis"] = listOf(*Build.SUPPORTED_64_BIT_ABIS)
            map["supportedAbis"] = listOf(*Build.SUPPORTED_ABIS)
            map["tags"] = Build.TAGS
            map["type"] = Build.TYPE

            // Decides whether the device is an emulator by heuristic. brand and device must both
            // start with generic to count together, while each other test is enough on its own.
            // For example, hardware containing ranchu makes isPhysicalDevice false.
            val isEmulator =
                (brand.startsWith("generic") && device.startsWith("generic")) ||
                    fingerprint.startsWith("generic") ||
                    fingerprint.startsWith("unknown") ||
                    hardware.contains("goldfish") ||
                    hardware.contains("ranchu") ||
                    model.contains("google_sdk") ||
                    model.contains("Emulator") ||
                    model.contains("Android SDK built for x86") ||
                    manufacturer.contains("Genymotion") ||
                    product.contains("sdk") ||
                    product.contains("vbox86p") ||
                    product.contains("emulator") ||
                    product.contains("simulator")
            map["isPhysicalDevice"] = !isEmulator

            // First drops features whose name is null, then copies the remaining names into a list
            // sized to that filtered count, so systemFeatures holds no null entries.
            val systemAvailableFeatures = (first as PackageManager).systemAvailableFeatures
            val namedFeatures = ArrayList<FeatureInfo>()
            for (info in systemAvailableFeatures) {
                if (info.name != null) {
                    namedFeatures.add(info)
                }
            }
            val featureNames = ArrayList<String?>(namedFeatures.size)
            val size = namedFeatures.size
            var index = 0
            while (index < size) {
                val feature = namedFeatures[index]
                index++
                featureNames.add(feature.name)
            }
            map["systemFeatures"] = featureNames

            // Reports the free and total byte counts of the filesystem that holds the data
            // directory, not external storage.
            val statFs = StatFs(Environment.getDataDirectory().path)
            map["freeDiskSize"] = statFs.freeBytes
            map["totalDiskSize"] = statFs.totalBytes
            val versionMap = HashMap<String, Any?>()
            val sdkInt = Build.VERSION.SDK_INT
            versionMap["baseOS"] = Build.VERSION.BASE_OS
            versionMap["previewSdkInt"] = Build.VERSION.PREVIEW_SDK_INT
            versionMap["securityPatch"] = Build.VERSION.SECURITY_PATCH
            versionMap["codename"] = Build.VERSION.CODENAME
            versionMap["incremental"] = Build.VERSION.INCREMENTAL
            versionMap["release"] = Build.VERSION.RELEASE
            versionMap["sdkInt"] = sdkInt
            map["version"] = versionMap
            // isLowRamDevice carries MemoryInfo.lowMemory, which is the system's current
            // low-memory flag at the moment of the call.
            val memoryInfo = ActivityManager.MemoryInfo()
            (second as ActivityManager).getMemoryInfo(memoryInfo)
            map["isLowRamDevice"] = memoryInfo.lowMemory
            // Integer division by 1048576 gives whole mebibytes, rounded down. For example,
            // 3221225472 bytes gives 3072, and 1572864 bytes gives 1.
            map["physicalRamSize"] = memoryInfo.totalMem / 1048576L
            map["availableRamSize"] = memoryInfo.availMem / 1048576L
            result.success(map)
            return
        }
        result.notImplemented()
    }

    /**
     * Runs a LoadTask bound to this instance on the IO dispatcher and returns whatever it
     * produces.
     */
    override suspend fun load(): Any? {
        return withContext(Dispatchers.IO, LoadTask(this, null))
    }

    companion object {
        @JvmField
        var instance: ChannelHandler? = null

        /**
         * Filled by the first call to getDefaultInstance and returned unchanged on every later
         * call.
         */
        @JvmField
        var defaultInstance: ChannelHandler? = null

        /**
         * Chooses the preferences file from options: the named file if one is given, otherwise the
         * package default. The handler must hold a Context in first, as kind 10 does.
         */
        @JvmStatic
        fun getSharedPreferences(
            handler: ChannelHandler,
            options: SharedPreferencesPigeonOptions,
        ): SharedPreferences {
            val context = handler.first as Context
            val fileName = options.fileName
            return if (fileName == null) {
                // With no file name, the package's default preferences file (package name plus
                // "_preferences") is used. MODE_PRIVATE keeps it to this app.
                context.getSharedPreferences(
                    context.getPackageName() + "_preferences",
                    Context.MODE_PRIVATE,
                )
            } else {
                context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
            }
        }

        /**
         * Lazily builds a kind-19 instance on the first call. first gets an EngineLoader with both
         * flags cleared, second gets a ComponentHolder, and third gets the thread pool.
         */
        @JvmStatic
        fun getDefaultInstance(): ChannelHandler? {
            if (defaultInstance == null) {
                val componentHolder = ComponentHolder(10)
                val threadFactory = PoolThreadFactory()
                threadFactory.threadCount = 0
                // The same cached thread pool is handed to the loader and also stored in third, so
                // both refer to one pool.
                val executorService = Executors.newCachedThreadPool(threadFactory)
                val jni = FlutterJNI()
                val engineLoader = EngineLoader()
                engineLoader.initialized = false
                engineLoader.started = false
                engineLoader.flutterJni = jni
                engineLoader.executorService = executorService
                val newInstance = ChannelHandler(19)
                newInstance.first = engineLoader
                newInstance.second = componentHolder
                newInstance.third = executorService
                defaultInstance = newInstance
            }
            return defaultInstance
        }

        /**
         * Builds a kind-16 reader over the styled attributes with defStyleRes 0. The caller must
         * call recycle when done so the TypedArray goes back to the system.
         */
        @JvmStatic
        fun obtainStyled(
            context: Context,
            set: AttributeSet?,
            attrs: IntArray,
            defStyleAttr: Int,
        ): ChannelHandler {
            return ChannelHandler(context, context.obtainStyledAttributes(set, attrs, defStyleAttr, 0))
        }
    }

    /**
     * Resolves a font attribute to a Typeface. It returns null without any callback when the
     * attribute has no resource id or the context is restricted. Other outcomes are reported
     * through callback as well as the return value.
     */
    fun loadFont(
        index: Int,
        style: Int,
        callback: FontCallback,
    ): Typeface? {
        val resourceId: Int = (second as TypedArray).getResourceId(index, 0)
        var typeface: Typeface? = null

        if (resourceId != 0) {
            // A TypedValue is created once and reused by later loadFont calls on the same
            // instance.
            if (this.third == null) {
                this.third = TypedValue()
            }

            val context = this.first as Context
            val value = this.third as TypedValue
            if (!context.isRestricted) {
                val resources = context.resources
                resources.getValue(resourceId, value, true)

                // A resource whose value has no string is not a file-backed font. It throws
                // NotFoundException, with the resource name and the hex id in the message, instead
                // of reporting through callback.
                val string = value.string
                    ?: throw Resources.NotFoundException(
                        "Resource \"" +
                            resources.getResourceName(
                                resourceId,
                            ) + "\" (" + Integer.toHexString(resourceId) +
                            ") is not a Font: " + value,
                    )
                val path = string.toString()

                // Only paths under res/ are loadable. Any other path fails through callback and
                // returns null.
                if (!path.startsWith("res/")) {
                    callback.onFailed()
                } else {
                    // The cache key combines the resources, id, path, asset cookie and style. The
                    // same font file requested with another style is therefore a separate entry.
                    val assetCookie = value.assetCookie
                    val cache: LruCache<Any, Any> = TypefaceLoader.cache
                    val cached = cache.get(
                        TypefaceLoader.createCacheKey(
                            resources,
                            resourceId,
                            path,
                            assetCookie,
                            style,
                        ),
                    ) as Typeface?
                    if (cached != null) {
                        // A cache hit still notifies asynchronously by posting to the main looper,
                        // and it also returns the typeface at once.
                        Handler(Looper.getMainLooper()).post(CallbackRunnable(callback, 1, cached))
                        typeface = cached
                    } else {
                        try {
                            // The suffix check ignores case after lowercasing, so Font.XML is
                            // treated as a font-family file.
                            if (path.lowercase(Locale.getDefault()).endsWith(".xml")) {
                                val family = FontXmlParser.parse(resources.getXml(resourceId), resources)
                                // When the font-family tag is missing, the error is logged,
                                // onFailed is called, and the method returns null.
                                if (family == null) {
                                    Log.e(
                                        "ResourcesCompat",
                                        "Failed to find font-family tag",
                                    )
                                    callback.onFailed()
                                    return typeface
                                }
                                // A font family is created, cached and reported by
                                // createFromFamily, so this branch skips the caching code below.
                                return TypefaceLoader.createFromFamily(
                                    context,
                                    family,
                                    resources,
                                    resourceId,
                                    path,
                                    assetCookie,
                                    style,
                                    callback,
                                )
                            }
                            // A single font file is loaded directly. A null result is neither
                            // cached nor reported as a success.
                            val loaded = TypefaceLoader.impl.createFromResource(
                                context,
                                resources,
                                resourceId,
                                path,
                                style,
                            )
                            if (loaded != null) {
                                cache.put(
                                    TypefaceLoader.createCacheKey(resources, resourceId, path, assetCookie, style),
                                    loaded,
                                )
                            }
                            if (loaded != null) {
                                Handler(Looper.getMainLooper()).post(CallbackRunnable(callback, 1, loaded))
                            } else {
                                callback.onFailed()
                            }
                            return loaded
                        } catch (error: XmlPullParserException) {
                            // Parse and read errors are only logged. Both fall through to the
                            // onFailed call below and then to return null.
                            Log.e(
                                "ResourcesCompat",
                                "Failed to parse xml resource $path",
                                error,
                            )
                        } catch (error: IOException) {
                            Log.e(
                                "ResourcesCompat",
                                "Failed to read xml resource $path",
                                error,
                            )
                        }
                        callback.onFailed()
                    }
                }
                // Reaching this line means either a cache hit, which returns the cached typeface,
                // or an already reported failure, which returns null.
                return typeface
            }
        }
        return null
    }

    /**
     * Returns the TypedArray to the system. No other reader method may be called on this instance
     * afterwards.
     */
    fun recycle() {
        (second as TypedArray).recycle()
    }

    /**
     * Releases each UpdateOp in list back to the pool in first, then empties the list so no op is
     * released twice. Every element must be an UpdateOp, or the cast throws.
     */
    fun flushList(list: ArrayList<*>) {
        val size = list.size
        for (index in 0 until size) {
            val op = list[index] as UpdateOp
            (first as ObjectPool).release(op)
        }
        list.clear()
    }

    /**
     * Forwards the action for node id straight to the FlutterJNI held in second by kind 2.
     */
    fun dispatchSemanticsAction(
        id: Int,
        action: SemanticsAction?,
    ) {
        (second as FlutterJNI).dispatchSemanticsAction(
            id,
            action,
        )
    }

    /**
     * Same as dispatchSemanticsAction, but passes args along to the FlutterJNI in second.
     */
    fun dispatchSemanticsActionWithArgs(
        id: Int,
        action: SemanticsAction?,
        args: Serializable?,
    ) {
        (second as FlutterJNI).dispatchSemanticsAction(
            id,
            action,
            args,
        )
    }

    /**
     * Like every preference operation below, this runs its task on the single-thread dispatcher in
     * third and suspends until the task finishes. allowList is passed to the task unchanged.
     */
    override suspend fun clear(
        allowList: List<String>?,
        options: SharedPreferencesPigeonOptions,
    ) {
        withContext(third as CoroutineDispatcher, ClearTask(this, options, allowList, null))
    }

    /**
     * Returns the buffered source created once in the kind-1 constructor.
     */
    override fun getSource(): BufferedSource {
        return third as BufferedSource
    }

    /**
     * Handles the listen and cancel methods of an event channel; any other method name is answered
     * with a null reply. At most one sink is active at a time.
     */
    override fun handleEventChannelCall(
        buffer: ByteBuffer?,
        reply: ReplySink,
    ) {
        val activeSink = second as AtomicReference<EventSinkImpl?>
        val streamHandler = first as StreamHandler
        val channel = third as StreamChannel
        val channelName = channel.name
        val codec = channel.codec
        val method = codec.decodeMethodCall(buffer).method as String
        if (method == "listen") {
            val eventSink = EventSinkImpl(this)
            // A new listen while a sink is already active first cancels the old stream. If that
            // cancel throws, the error is logged and the new listen still goes ahead. The new sink
            // is already installed before onListen runs.
            if (activeSink.getAndSet(eventSink) != null) {
                try {
                    streamHandler.onCancel()
                } catch (error: RuntimeException) {
                    Log.e("EventChannel#$channelName", "Failed to close existing event stream", error)
                }
            }
            try {
                streamHandler.onListen(eventSink)
                reply.reply(codec.encodeSuccessEnvelope(null))
            } catch (error: RuntimeException) {
                // If onListen throws, the slot is reset to null, so a later cancel reports that
                // there is no active stream. The exception message is sent back in an error
                // envelope.
                activeSink.set(null)
                Log.e("EventChannel#$channelName", "Failed to open event stream", error)
                reply.reply(codec.encodeErrorEnvelope("error", error.message, null))
            }
        } else {
            if (method != "cancel") {
                reply.reply(null)
                return
            }
            // getAndSet(null) clears the sink before onCancel runs. Even if onCancel throws, the
            // stream is treated as closed.
            if (activeSink.getAndSet(null) != null) {
                try {
                    streamHandler.onCancel()
                    reply.reply(codec.encodeSuccessEnvelope(null))
                } catch (error: RuntimeException) {
                    Log.e("EventChannel#$channelName", "Failed to close event stream", error)
                    reply.reply(codec.encodeErrorEnvelope("error", error.message, null))
                }
            } else {
                // A cancel with no active sink gets an error envelope rather than a success reply.
                reply.reply(codec.encodeErrorEnvelope("error", "No active stream to cancel", null))
            }
        }
    }

    override suspend fun getAll(
        allowList: List<String>?,
        options: SharedPreferencesPigeonOptions,
    ): Any? {
        // Returns what GetAllTask produces, built from options and allowList, after it runs on the
        // single-thread dispatcher.
        return withContext(third as CoroutineDispatcher, GetAllTask(this, options, allowList, null))
    }

    override suspend fun getBool(
        key: String,
        options: SharedPreferencesPigeonOptions,
    ): Any? {
        // Each typed getter returns its task's result as Any?, and the task decides the type of
        // that result.
        return withContext(third as CoroutineDispatcher, GetBoolTask(this, options, key, null))
    }

    override suspend fun getDouble(
        key: String,
        options: SharedPreferencesPigeonOptions,
    ): Any? {
        return withContext(third as CoroutineDispatcher, GetDoubleTask(this, options, key, null))
    }

    override suspend fun getInt(
        key: String,
        options: SharedPreferencesPigeonOptions,
    ): Any? {
        return withContext(third as CoroutineDispatcher, GetIntTask(this, options, key, null))
    }

    override suspend fun getKeys(
        allowList: List<String>?,
        options: SharedPreferencesPigeonOptions,
    ): Any? {
        // Lists keys through GetKeysTask, which is given allowList and options.
        return withContext(third as CoroutineDispatcher, GetKeysTask(this, options, allowList, null))
    }

    override suspend fun getPlatformEncodedStringList(
        key: String,
        options: SharedPreferencesPigeonOptions,
    ): Any? {
        // Reads through a separate task from getStringList, so the two forms of string list each
        // have their own read path.
        return withContext(
            third as CoroutineDispatcher,
            GetPlatformEncodedStringListTask(this, options, key, null),
        )
    }

    override suspend fun getString(
        key: String,
        options: SharedPreferencesPigeonOptions,
    ): Any? {
        return withContext(third as CoroutineDispatcher, GetStringTask(this, options, key, null))
    }

    override suspend fun getStringList(
        key: String,
        options: SharedPreferencesPigeonOptions,
    ): Any? {
        return withContext(third as CoroutineDispatcher, GetStringListTask(this, options, key, null))
    }

    override suspend fun setBool(
        key: String,
        value: Boolean,
        options: SharedPreferencesPigeonOptions,
    ) {
        // Each setter suspends until its task has run on the single-thread dispatcher. A write
        // therefore never overlaps another preference task from this instance.
        withContext(
            third as CoroutineDispatcher,
            SetBoolTask(
                this,
                options,
                key,
                value,
                null,
            ),
        )
    }

    override suspend fun setDeprecatedStringList(
        key: String,
        value: List<String>,
        options: SharedPreferencesPigeonOptions,
    ) {
        // SetDeprecatedStringListTask takes value before options and key, unlike the other set
        // tasks, which take options, key and then value.
        withContext(
            third as CoroutineDispatcher,
            SetDeprecatedStringListTask(
                this,
                value,
                options,
                key,
                null,
            ),
        )
    }

    override suspend fun setDouble(
        key: String,
        value: Double,
        options: SharedPreferencesPigeonOptions,
    ) {
        withContext(
            third as CoroutineDispatcher,
            SetDoubleTask(
                this,
                options,
                key,
                value,
                null,
            ),
        )
    }

    override suspend fun setEncodedStringList(
        key: String,
        value: String,
        options: SharedPreferencesPigeonOptions,
    ) {
        // The encoded list arrives here as a single String value, unlike setDeprecatedStringList,
        // which takes a List.
        withContext(
            third as CoroutineDispatcher,
            SetEncodedStringListTask(
                this,
                options,
                key,
                value,
                null,
            ),
        )
    }

    override suspend fun setInt(
        key: String,
        value: Long,
        options: SharedPreferencesPigeonOptions,
    ) {
        // The int value arrives as a Long and is handed to SetIntTask as it is.
        withContext(
            third as CoroutineDispatcher,
            SetIntTask(
                this,
                options,
                key,
                value,
                null,
            ),
        )
    }

    override suspend fun setString(
        key: String,
        value: String,
        options: SharedPreferencesPigeonOptions,
    ) {
        withContext(
            third as CoroutineDispatcher,
            SetStringTask(
                this,
                options,
                key,
                value,
                null,
            ),
        )
    }

    /**
     * Returns the buffered sink created once in the kind-1 constructor.
     */
    override fun getSink(): BufferedSink {
        return second as BufferedSink
    }

    /**
     * Kind 15 prints the BitBucket followed by the list size, for example "..., hidden list:3".
     * Kind 20 prints the url and headers. Every other kind uses the default Object text.
     */
    override fun toString(): String {
        return when (kind) {
            15 -> (second as BitBucket).toString() + ", hidden list:" + (third as ArrayList<*>).size
            20 -> String.format(
                "<UrlConnectionConfigure url=%s headers=%s>",
                first as String?,
                third as Map<*, *>?,
            )
            else -> super.toString()
        }
    }

    /**
     * Returns the name that was given to the kind-8 constructor.
     */
    override fun getTag(): String? {
        return second as String?
    }

    /**
     * Walks the animations from last to first, setting each side of bounds to an animation's
     * fraction wherever its mask bit is set: 1 left, 2 top, 4 right, 8 bottom. Later writes win,
     * so the earliest animation in the list decides a side, and unmatched sides stay 1.0. For
     * example, A with mask 1 and fraction 0.3 followed by B with mask 3 and fraction 0.6 gives
     * left 0.3 and top 0.6.
     */
    fun updateLayoutBounds(
        insets: InsetsState,
        list: List<*>,
    ) {
        val entries = (third as InsetsAnimationRegistry).entries
        val bounds = RectF(1.0f, 1.0f, 1.0f, 1.0f)
        for (index in list.size - 1 downTo 0) {
            val animation = list[index] as InsetsAnimation
            val mask = (second as HashMap<Any?, Any?>)[animation] as Int?
            if (mask != null) {
                val fraction = animation.impl.getFraction()
                if ((mask and 1) != 0) {
                    bounds.left = fraction
                }
                if ((mask and 2) != 0) {
                    bounds.top = fraction
                }
                if ((mask and 4) != 0) {
                    bounds.right = fraction
                }
                if ((mask and 8) != 0) {
                    bounds.bottom = fraction
                }
            }
        }
        Insets.max(insets.impl.getInsets(519), insets.impl.getInsets(64))
        // Scans the registry entries from last to first. The first entry that has any listener
        // makes Failures.forElement throw with that list and its last index.
        for (index in entries.size - 1 downTo 0) {
            val listeners = entries[index].listeners
            val last = listeners.size - 1
            if (last >= 0) {
                throw Failures.forElement(listeners, last)
            }
        }
    }

    /**
     * Returns position unchanged. The loop only casts each element from start onward to UpdateOp,
     * so a different element type there throws ClassCastException.
     */
    fun notifyRange(
        position: Int,
        start: Int,
    ): Int {
        val ops = third as ArrayList<*>
        val size = ops.size
        for (index in start until size) {
            ops[index] as UpdateOp
        }
        return position
    }

    /**
     * Same order as getDrawable. It tries the context's color state list for a resource id and
     * falls back to the TypedArray when the attribute is absent, the id is 0 or that lookup
     * returns null.
     */
    fun getColorStateList(index: Int): ColorStateList? {
        val typedArray = second as TypedArray
        if (typedArray.hasValue(index)) {
            val resourceId = typedArray.getResourceId(index, 0)
            if (resourceId != 0) {
                val context = first as Context
                val colorStateList: ColorStateList? = context.getColorStateList(resourceId)
                if (colorStateList != null) {
                    return colorStateList
                }
            }
        }
        return typedArray.getColorStateList(index)
    }

    /**
     * Only animations whose type mask shares a bit with 519 are counted. Each such animation
     * increments runningCount on every registry entry, and unregisterView with the same animation
     * undoes it.
     */
    fun registerView(animation: InsetsAnimation) {
        val entries = (third as InsetsAnimationRegistry).entries
        if ((animation.impl.getTypeMask() and 519) != 0) {
            for (index in entries.size - 1 downTo 0) {
                entries[index].runningCount++
            }
        }
    }

    /**
     * An event already in the redispatch set is one this class sent back through the view. It is
     * removed and false is returned, so it passes on instead of looping through the responders
     * again. Otherwise every responder gets the event with callbacks sharing one
     * EventCallbackBuilder, and the call reports it as handled.
     */
    fun handleKeyEvent(keyEvent: KeyEvent): Boolean {
        val responders = first as Array<KeyResponder>
        if ((second as HashSet<KeyEvent>).remove(keyEvent)) {
            return false
        }
        return if (responders.isNotEmpty()) {
            val callbackBuilder = EventCallbackBuilder(this, keyEvent)
            for (responder in responders) {
                responder.handleEvent(
                    keyEvent,
                    ResponseCallback(
                        callbackBuilder,
                    ),
                )
            }
            true
        } else {
            // With no responders, the event goes straight to text input and redispatch, and it
            // still counts as handled.
            handleTextInputKey(keyEvent)
            true
        }
    }

    /**
     * Mirrors registerView for the same mask test. It drops the animation's side mask and
     * decrements runningCount on every entry. When an entry goes from positive to zero and has
     * listeners, Failures.forElement is thrown for its last listener.
     */
    fun unregisterView(animation: InsetsAnimation) {
        val entries = (third as InsetsAnimationRegistry).entries
        if ((animation.impl.getTypeMask() and 519) != 0) {
            (second as HashMap<Any?, Any?>).remove(animation)
            for (index in entries.size - 1 downTo 0) {
                val entry = entries[index]
                var count = entry.runningCount
                val wasRunning = count > 0
                count--
                entry.runningCount = count
                if (wasRunning && count == 0) {
                    val listeners = entry.listeners
                    val last = listeners.size - 1
                    if (last >= 0) {
                        throw Failures.forElement(listeners, last)
                    }
                }
            }
        }
    }

    /**
     * Used when the responders leave a key unhandled. It tries the active text input first; if
     * nothing there handles the key, it sends the event back through the root view. Nothing
     * happens when no view delegate is held.
     */
    fun handleTextInputKey(keyEvent: KeyEvent) {
        val redispatched = second as HashSet<KeyEvent>
        val viewDelegate = third as KeyboardViewDelegate?
        if (viewDelegate != null) {
            val textInput = (viewDelegate as FlutterView).l
            val acceptingText = textInput.b.isAcceptingText
            var handled = false
            // Only an input that is accepting text is tried. Otherwise handled stays false, and
            // the event goes on to be redispatched.
            if (acceptingText) {
                val connection = textInput.j
                if (connection != null) {
                    // A TextInputConnection edits its Editable directly here. Any other connection
                    // type is given the raw event through sendKeyEvent.
                    if (connection is TextInputConnection) {
                        val editable = connection.editable
                        // Only key-down events are handled here. Key-up events fall
                        // through as unhandled and are redispatched.
                        if (keyEvent.action == KeyEvent.ACTION_DOWN) {
                            // Arrow keys move the selection; Enter on a single-line field runs the editor action.
                            if (keyEvent.keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                                handled = connection.handleHorizontalMovement(true, keyEvent.isShiftPressed)
                            } else if (keyEvent.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                                handled = connection.handleHorizontalMovement(false, keyEvent.isShiftPressed)
                            } else if (keyEvent.keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                                handled = connection.handleVerticalMovement(true, keyEvent.isShiftPressed)
                            } else if (keyEvent.keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                                handled = connection.handleVerticalMovement(false, keyEvent.isShiftPressed)
                            } else if ((keyEvent.keyCode == KeyEvent.KEYCODE_ENTER ||
                                    keyEvent.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) &&
                                (connection.editorInfo.inputType and InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0
                            ) {
                                // Masking imeOptions with IME_MASK_ACTION keeps only the action
                                // id, for example IME_ACTION_DONE, and drops any flag bits.
                                // Multi-line fields skip this branch, so Enter there is treated
                                // like a typed key.
                                connection.performEditorAction(connection.editorInfo.imeOptions and EditorInfo.IME_MASK_ACTION)
                                handled = true
                            } else {
                                val selectionStart = Selection.getSelectionStart(editable)
                                val selectionEnd = Selection.getSelectionEnd(editable)
                                val unicodeChar = keyEvent.unicodeChar
                                // A typed character needs a valid selection and a non-zero
                                // unicodeChar, since 0 means the key has no character. The
                                // selected range is replaced and the cursor placed after the new
                                // character. For example, selection 5..2 in abcdefg with x gives
                                // abxfg with the cursor at 3.
                                if (selectionStart >= 0 && selectionEnd >= 0 && unicodeChar != 0) {
                                    val min = Math.min(selectionStart, selectionEnd)
                                    val max = Math.max(selectionStart, selectionEnd)
                                    // The batch edit groups the delete, the insert and the
                                    // selection change into one update for the connection.
                                    connection.beginBatchEdit()
                                    if (min != max) {
                                        editable.delete(min, max)
                                    }
                                    editable.insert(min, unicodeChar.toChar().toString())
                                    val cursor = min + 1
                                    connection.setSelection(cursor, cursor)
                                    connection.endBatchEdit()
                                    handled = true
                                }
                            }
                        }
                    } else {
                        handled = connection.sendKeyEvent(keyEvent)
                    }
                }
            }
            if (!handled) {
                // The event is marked before dispatch so that handleKeyEvent recognises it if it
                // comes back, and returns false.
                redispatched.add(keyEvent)
                (viewDelegate as FlutterView).rootView.dispatchKeyEvent(keyEvent)
                // If the event is still in the set after dispatch, it never came back through
                // handleKeyEvent. In that case it is removed here and a warning is logged.
                if (redispatched.remove(keyEvent)) {
                    Log.w(
                        "KeyboardManager",
                        "A redispatched key event was consumed before reaching KeyboardManager",
                    )
                }
            }
        }
    }

    /**
     * Returns the model stored under key if it is an instance of modelClass. Otherwise it creates
     * a model with a copy of the default extras plus the key, and stores it under key.
     */
    fun getViewModel(
        modelClass: KClass<*>,
        key: String,
    ): StoredModel {
        val factory = second as ModelFactory
        val store = first as ModelStore
        val models = store.map
        val existing = models[key]
        if (modelClass.isInstance(existing)) {
            if (factory is KeyedModelFactory) {
                checkNotNull(existing)
            }
            return existing as StoredModel
        }
        val extras = MutableExtras(third as ExtrasBase)
        extras.map[ModelKeys.KEY] = key
        var model: StoredModel
        // If createWithExtras throws AbstractMethodError, the same call is tried once more, and
        // after that the plain create(Class) is used.
        try {
            model = factory.createWithExtras(modelClass.java, extras)
        } catch (error: AbstractMethodError) {
            try {
                model = factory.createWithExtras(modelClass.java, extras)
            } catch (retryError: AbstractMethodError) {
                model = factory.create(modelClass.java)
            }
        }
        // A model already stored under key, for example one of another class, is replaced. It is
        // cleared only after the new model is in the map.
        val previous = models.put(key, model)
        if (previous != null) {
            previous.clear()
        }
        return model
    }

    /**
     * Under the lock, the update is skipped when info equals the layout last recorded for the
     * activity. Listeners run only after the lock is released, so no callback runs while it is
     * held.
     */
    fun setWindowLayoutInfo(
        activity: Activity,
        info: LayoutInfo,
    ) {
        val lastInfos = third as WeakHashMap<Activity, LayoutInfo>
        val lock = second as ReentrantLock
        lock.lock()
        try {
            if (info == lastInfos[activity]) {
                return
            }
            lastInfos.put(activity, info)
        } finally {
            lock.unlock()
        }
        // Only the listener entries registered for this activity get the new info and a callback,
        // and they are visited in list order.
        for (entry in ((first as ChannelBridge).delegate as ListenerRegistry).listeners) {
            if (entry.activity != activity) {
                continue
            }
            entry.lastInfo = info
            entry.callback.accept(info)
        }
    }
}
