/*
 * Picks a family's closest font for a style, loads it through a temporary file, caches it under a
 * key built from the request, and reports it to a FontCallback. Success is posted to the main
 * thread; failure is reported at once on the calling thread.
 */
package graphicscompat

import android.content.Context
import android.content.res.Resources
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import fontparse.FontEntry
import fonts.FontCallback
import ui.CallbackRunnable
import java.io.File

object TypefaceLoader {
    @JvmField
    val cache = LruCache<Any, Any>(16)

    @JvmField
    val impl = Impl()

    fun createCacheKey(resources: Resources, id: Int, path: String, cookie: Int, style: Int): String {
        // identityHashCode tells Resources objects apart; for path a.ttf, cookie 0, id 5 and style
        // 1 the key ends in "-a.ttf-0-5-1".
        return System.identityHashCode(resources).toString() + "-" + path + "-" + cookie + "-" + id + "-" + style
    }

    // Loads the family's font nearest to the style (bold is weight 700), caches it and delivers it.
    fun createFromFamily(
        context: Context,
        family: List<FontEntry>,
        resources: Resources,
        id: Int,
        path: String,
        cookie: Int,
        style: Int,
        callback: FontCallback,
    ): Typeface? {
        val weight = if ((style and Typeface.BOLD) != 0) 700 else 400
        val italic = (style and Typeface.ITALIC) != 0
        // Each weight step scores 1 and a style mismatch 1000, so style wins: for BOLD (700), an
        // upright 400 font scores 300, an italic 700 font 1000.
        val font = family.minByOrNull { Math.abs(it.weight - weight) + if (it.italic == italic) 0 else 1000 }
        val typeface = font?.let { impl.createFromResource(context, resources, it.resourceId, it.path, style) }
        if (typeface == null) {
            callback.onFailed()
            return null
        }
        cache.put(createCacheKey(resources, id, path, cookie, style), typeface)
        // Posting means the callback runs after this method has returned.
        Handler(Looper.getMainLooper()).post(CallbackRunnable(callback, 1, typeface))
        return typeface
    }

    class Impl {
        // Copies the font file out of the resources into the cache folder and loads it from there.
        fun createFromResource(context: Context, resources: Resources, id: Int, path: String, style: Int): Typeface? {
            // The suffix is the text after the path's last slash, so the file keeps its extension.
            val file = File.createTempFile("font", path.substringAfterLast('/'), context.cacheDir)
            try {
                resources.openRawResource(id).use { input -> file.outputStream().use { input.copyTo(it) } }
                return Typeface.create(Typeface.createFromFile(file), style)
            } finally {
                // The temporary file is removed even when loading throws.
                file.delete()
            }
        }
    }
}
